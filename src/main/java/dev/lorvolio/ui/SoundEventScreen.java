/*
 * Shows a live, scrollable list of recently seen sounds and lets the user edit a per-sound
 * severity override in the config by clicking a row. refresh() rebuilds the visible rows from
 * SeenEvents.recent() using the search query and the current Filter. It runs on search edits,
 * filter changes, override edits and every 500 ms while the screen renders. The pixel scroll
 * offset is shared by wheel, scrollbar clicks, row hit-testing and drawing, and is always clamped
 * to maxScroll(). Every override change is saved immediately, and the config is saved again on
 * close.
 */
package dev.lorvolio.ui;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.hud.Draw;
import dev.lorvolio.rules.Classification;
import dev.lorvolio.rules.Severity;
import dev.lorvolio.sound.SeenEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Live browser for the sounds LorvoLio has recently encountered, with a per-sound override that
 * cycles the severity on click. Reads from {@link SeenEvents}.
 */
public final class SoundEventScreen extends Screen {

    private static final int ROW_HEIGHT = 24;
    private static final int HEADER = 56;
    private static final int FOOTER = 32;
    private static final int SCROLLBAR_WIDTH = 4;
    /**
     * Throttle for the render-driven refresh, so new sounds, hit counts and ages update without
     * any input.
     */
    private static final long REFRESH_INTERVAL_MS = 500L;

    /** What the list shows. Only narrows the view; overrides live on the config and are untouched. */
    private enum Filter {
        ALL("all"), OVERRIDDEN("overridden"), FALLBACK("fallback"),
        LETHAL("lethal"), DANGEROUS("dangerous"), HIDDEN("hidden");

        private final String id;

        Filter(String id) { this.id = id; }

        Component label() { return Component.translatable("lorvolio.sounds.filter." + id); }

        /**
         * Wraps around with the modulo, so HIDDEN, the last constant, advances back to ALL.
         */
        Filter next() { return values()[(ordinal() + 1) % values().length]; }
    }

    private final Screen parent;
    /**
     * Immutable snapshot replaced wholesale by refresh(); rendering and click hit-testing both
     * index into it, so a row's index means the same entry in both.
     */
    private List<SeenEvents.Entry> entries = List.of();
    /**
     * Pixel offset of the list, kept within 0 to maxScroll() inclusive.
     */
    private int scroll;
    private long lastRefreshMs;
    private EditBox search;
    private Filter filter = Filter.ALL;

    public SoundEventScreen(Screen parent) {
        super(Component.translatable("lorvolio.sounds.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = listLeft();
        int right = listRight();
        // The filter button has a fixed width and the search box takes the rest of the list width
        // minus a 4 px gap, never below 60. For a 400 px wide screen, left 20 and right 380 give a
        // search width of 248.
        int filterWidth = 108;
        int searchWidth = Math.max(60, right - left - filterWidth - 4);

        // init() runs again when the window resizes, so the old box's text is carried into the new
        // one.
        String previous = search == null ? "" : search.getValue();
        search = new EditBox(this.font, left, 32, searchWidth, 18,
                Component.translatable("lorvolio.sounds.search"));
        search.setHint(Component.translatable("lorvolio.sounds.search"));
        search.setMaxLength(64);
        search.setValue(previous);
        // A new query can shrink the list, so scroll returns to the top before rebuilding.
        search.setResponder(value -> {
            scroll = 0;
            refresh();
        });
        addRenderableWidget(search);

        addRenderableWidget(Button.builder(filterLabel(), b -> {
            filter = filter.next();
            b.setMessage(filterLabel());
            scroll = 0;
            refresh();
        }).bounds(right - filterWidth, 31, filterWidth, 20).build());

        // Fills entries once the search box exists, so the first frame already reflects the query.
        refresh();

        addRenderableWidget(Button.builder(Component.translatable("lorvolio.sounds.clear_all"), b -> {
            LorvoLioConfig config = LorvoLioConfig.get();
            // Removes every per-sound override at once; the rows then fall back to their rule or
            // fallback severity.
            config.perEvent.clear();
            config.save();
            refresh();
        }).bounds(this.width / 2 - 155, this.height - FOOTER + 6, 150, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(this.width / 2 + 5, this.height - FOOTER + 6, 150, 20).build());

        setInitialFocus(search);
    }

    private Component filterLabel() {
        return Component.translatable("lorvolio.sounds.filter").append(": ").append(filter.label());
    }

    private int listLeft() {
        // Centres the list at up to 360 px wide while keeping an 8 px margin on narrow windows.
        return Math.max(8, this.width / 2 - 180);
    }

    private int listRight() {
        return Math.min(this.width - 8, this.width / 2 + 180);
    }

    /** Recompute the visible rows from the recent set, the search query, and the active filter. */
    private void refresh() {
        LorvoLioConfig config = LorvoLioConfig.get();
        // Trimmed and lower-cased with Locale.ROOT, so matching ignores case and the user's
        // locale; an empty query skips the match test entirely.
        String query = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);

        List<SeenEvents.Entry> visible = new ArrayList<>();
        for (SeenEvents.Entry entry : SeenEvents.recent()) {
            if (!query.isEmpty() && !matchesQuery(entry, query)) {
                continue;
            }
            if (!matchesFilter(entry, config)) {
                continue;
            }
            visible.add(entry);
        }
        entries = List.copyOf(visible);
        lastRefreshMs = System.currentTimeMillis();
        // The list may have shrunk, so scroll is pulled back into range. For example, at 400 px
        // scroll with a new maxScroll of 268, it becomes 268.
        scroll = Math.clamp(scroll, 0, maxScroll());
    }

    private static boolean matchesQuery(SeenEvents.Entry entry, String query) {
        return entry.soundId().toLowerCase(Locale.ROOT).contains(query)
                || entry.label().getString().toLowerCase(Locale.ROOT).contains(query);
    }

    /** True when {@code entry} belongs in the current {@link Filter}. */
    private boolean matchesFilter(SeenEvents.Entry entry, LorvoLioConfig config) {
        // An override wins over the rule's severity for the severity filters, while FALLBACK looks
        // only at whether a rule matched, whatever the override.
        Severity override = config.overrideFor(entry.soundId());
        Severity effective = override != null ? override : entry.classification().severity();
        return switch (filter) {
            case ALL -> true;
            case OVERRIDDEN -> override != null;
            case FALLBACK -> !entry.classification().matched();
            case LETHAL -> effective == Severity.LETHAL;
            case DANGEROUS -> effective == Severity.DANGEROUS;
            case HIDDEN -> effective == Severity.IGNORED;
        };
    }

    private int viewportHeight() {
        // Never smaller than one row, so maxScroll() and the scrollbar arithmetic stay meaningful
        // on tiny windows.
        return Math.max(ROW_HEIGHT, this.height - HEADER - FOOTER);
    }

    /** {@code text} sized to {@code maxWidth} pixels, with an ellipsis when it had to be cut. */
    private static String clip(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Reserves room for the ellipsis first; when maxWidth is narrower than the ellipsis
        // itself, only the ellipsis is returned.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("\u2026"))) + "\u2026";
    }

    private int maxScroll() {
        // Total content height minus the viewport. Twenty rows (480 px) on a 300 px screen give a
        // 212 px viewport and a maxScroll of 268.
        return Math.max(0, entries.size() * ROW_HEIGHT - viewportHeight());
    }

    private int scrollbarLeft() {
        return this.width - SCROLLBAR_WIDTH - 1;
    }

    /**
     * The scrollbar hugs the right screen edge, not the list edge, and spans exactly the viewport
     * height.
     */
    private boolean overScrollbar(double mouseX, double mouseY) {
        return mouseX >= scrollbarLeft() && mouseX <= this.width - 1
                && mouseY >= HEADER && mouseY < HEADER + viewportHeight();
    }

    /** A row's small trailing meta line: how often it has fired and when it was last heard. */
    private static Component meta(SeenEvents.Entry entry, long nowMs) {
        // Whole seconds since the last hit, rounded down and clamped at zero.
        long seconds = Math.max(0, (nowMs - entry.lastSeenMs()) / 1000L);
        return Component.translatable("lorvolio.sounds.meta", entry.hits(), seconds);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll() > 0) {
            // Each wheel notch moves one row: scrollY of +1 lowers scroll by 24. The event is
            // consumed only when there is something to scroll.
            scroll = Math.clamp(scroll - (int) Math.round(scrollY * ROW_HEIGHT), 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseY = event.y();
        double mouseX = event.x();

        if (maxScroll() > 0 && overScrollbar(mouseX, mouseY)) {
            // A click on the scrollbar track jumps there proportionally. A click halfway down a
            // 212 px track sets scroll to round(0.5 × 268) = 134.
            double fraction = (mouseY - HEADER) / Math.max(1, viewportHeight());
            scroll = Math.clamp((int) Math.round(fraction * maxScroll()), 0, maxScroll());
            return true;
        }

        // Clicks outside the list area go to the default handling, which reaches the search box
        // and buttons.
        if (mouseY < HEADER || mouseY >= this.height - FOOTER
                || mouseX < listLeft() || mouseX >= listRight()) {
            return super.mouseClicked(event, doubleClick);
        }
        // Converts screen y to a content row. With mouseY 100 and scroll 30, (100 − 56 + 30) / 24
        // = 3.
        int index = (int) ((mouseY - HEADER + scroll) / ROW_HEIGHT);
        if (index < 0 || index >= entries.size()) {
            return super.mouseClicked(event, doubleClick);
        }

        SeenEvents.Entry entry = entries.get(index);
        LorvoLioConfig config = LorvoLioConfig.get();
        // Button 1 is the right mouse button.
        if (event.button() == 1) {
            // Right click clears the override.
            config.setOverride(entry.soundId(), null);
        } else {
            Severity current = config.overrideFor(entry.soundId());
            Severity base = entry.classification().severity();
            // Cycles onward from the effective severity, the override if present, otherwise the
            // rule's own.
            Severity next = (current == null ? base : current).next();
            // Collapse back to "no override" when the cycle returns to the rule's own severity.
            config.setOverride(entry.soundId(), next == base ? null : next);
        }
        // Saved on every edit; the refresh matters because the new severity may move the entry out
        // of the current filter.
        config.save();
        refresh();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);

        // Refreshes here as well as on input, so the list stays current while untouched.
        if (System.currentTimeMillis() - lastRefreshMs >= REFRESH_INTERVAL_MS) {
            refresh();
        }

        LorvoLioConfig config = LorvoLioConfig.get();

        gfx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        gfx.centeredText(this.font, Component.translatable("lorvolio.sounds.hint"),
                this.width / 2, 19, 0xFF9E9E9E);

        int total = SeenEvents.size();
        // Tells apart nothing seen yet (total 0) from sounds that exist but are all filtered out.
        if (entries.isEmpty()) {
            Component message = total == 0
                    ? Component.translatable("lorvolio.sounds.empty")
                    : Component.translatable("lorvolio.sounds.no_matches");
            gfx.centeredText(this.font, message, this.width / 2, this.height / 2, 0xFF9E9E9E);
            return;
        }

        int left = listLeft();
        int right = listRight();

        // Clips rows that are partly scrolled under the header or footer.
        gfx.enableScissor(0, HEADER, this.width, this.height - FOOTER);
        int firstVisible = Math.max(0, scroll / ROW_HEIGHT);
        // Draws only rows that can intersect the viewport; the +2 covers partial rows at both
        // ends. With scroll 30 and a 212 px viewport, rows 1 to 10 are drawn.
        int lastVisible = Math.min(entries.size(), firstVisible + viewportHeight() / ROW_HEIGHT + 2);
        long now = System.currentTimeMillis();

        for (int i = firstVisible; i < lastVisible; i++) {
            SeenEvents.Entry entry = entries.get(i);
            int rowTop = HEADER + (i * ROW_HEIGHT) - scroll;

            // Colour follows any override, so editing a severity reads back instantly.
            Classification classification = entry.classification();
            Severity override = config.overrideFor(entry.soundId());
            if (override != null) {
                classification = classification.withSeverity(override);
            }
            Severity effective = classification.severity();
            int color = config.palette.colorFor(effective);

            boolean rowHovered = mouseY >= rowTop && mouseY < rowTop + ROW_HEIGHT
                    && mouseX >= left && mouseX < right;
            // The last 2 px of each row are left unfilled as a gap between rows.
            gfx.fill(left, rowTop, right, rowTop + ROW_HEIGHT - 2,
                    rowHovered ? 0x50FFFFFF : 0x30000000);
            gfx.fill(left, rowTop, left + 3, rowTop + ROW_HEIGHT - 2, Draw.withAlpha(color, 255));

            // Right-aligned annotations the label and id must not run under.
            Component severityLabel = effective.label();
            int severityX = right - 8 - this.font.width(severityLabel);
            Component origin = override != null
                    ? Component.translatable("lorvolio.sounds.origin_user")
                    : classification.matched()
                            ? Component.translatable("lorvolio.sounds.origin_rule")
                            : Component.translatable("lorvolio.sounds.origin_fallback");
            int originX = right - 8 - this.font.width(origin);
            Component metaLabel = meta(entry, now);
            int metaX = originX - 6 - this.font.width(metaLabel);
            // The text column ends 8 px before whichever right-side annotation reaches furthest
            // left: the severity on the top line or the meta on the bottom line.
            int textRight = Math.min(severityX, metaX) - 8;
            int textX = left + 26;
            int textWidth = textRight - textX;

            String labelText = clip(this.font, entry.label().getString(), textWidth);
            String idText = clip(this.font, entry.soundId(), textWidth);

            Draw.glyph(gfx, classification.glyph(), left + 14, rowTop + 9, 8, Draw.withAlpha(color, 255));
            gfx.text(this.font, Component.literal(labelText), textX, rowTop + 3, 0xFFFFFFFF);
            gfx.text(this.font, Component.literal(idText), textX, rowTop + 13, 0xFF7A7A7A);

            gfx.text(this.font, severityLabel, severityX, rowTop + 3, Draw.withAlpha(color, 255));
            // Drop the meta when it would crash into the text column (very narrow panels).
            if (metaX > textX + 8) {
                gfx.text(this.font, metaLabel, metaX, rowTop + 13, 0xFF6E6E6E);
            }
            gfx.text(this.font, origin, originX, rowTop + 13,
                    override != null ? 0xFFE0E0E0 : (classification.matched() ? 0xFF7A7A7A : 0xFFB98A2E));
        }
        gfx.disableScissor();

        gfx.centeredText(this.font,
                Component.translatable("lorvolio.sounds.count", entries.size(), total),
                this.width / 2, this.height - FOOTER - 10, 0xFF7A7A7A);

        if (maxScroll() > 0) {
            int track = viewportHeight();
            // Thumb length is proportional to the visible share of the content, at least 16 px. A
            // 212 px track over 480 px of rows gives 93 px.
            int thumbHeight = Math.max(16, track * track / Math.max(1, entries.size() * ROW_HEIGHT));
            // Maps scroll from 0 to maxScroll onto thumb positions from the top to the bottom of
            // the track.
            int thumbY = HEADER + (track - thumbHeight) * scroll / Math.max(1, maxScroll());
            boolean hovered = overScrollbar(mouseX, mouseY);
            gfx.fill(scrollbarLeft(), HEADER, this.width - 1, HEADER + track,
                    hovered ? 0x60FFFFFF : 0x40FFFFFF);
            gfx.fill(scrollbarLeft(), thumbY, this.width - 1, thumbY + thumbHeight,
                    hovered ? 0xFFFFFFFF : 0xC0FFFFFF);
        }
    }

    @Override
    public void onClose() {
        // Saves once more before returning to the screen that opened this one.
        LorvoLioConfig.get().save();
        this.minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the browser is open, so the list can keep changing.
        return false;
    }
}
