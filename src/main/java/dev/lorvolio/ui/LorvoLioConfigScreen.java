/*
 * Builds a scrollable settings screen for the shared config, with a header, a fixed footer and a
 * scrollbar. init lays out section headers and option widgets down one column, or two when the
 * window is wide enough, moving a shared cursor and recording each widget's unscrolled Y in baseY.
 * Every option's action changes the config and calls commit, which saves and then rebuilds the
 * widgets on a later task with the scroll kept, so labels show the new values. Scrolling shifts
 * widgets from their recorded Y, snaps to stops taken from header and row positions, and hides and
 * deactivates anything outside the viewport. Rendering adds clipped section labels, the title, the
 * loaded rule count and the scrollbar, and closing saves and returns to the parent screen.
 */
package dev.lorvolio.ui;

import dev.lorvolio.config.LorvoLioConfig;
import dev.lorvolio.rules.RuleLoader;
import dev.lorvolio.rules.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class LorvoLioConfigScreen extends Screen {

	private static final int ROW_HEIGHT = 22;
	private static final int WIDGET_HEIGHT = 20;
	private static final int HEADER = 42;
	private static final int FOOTER = 32;
	private static final int TWO_COLUMN_MIN_WIDTH = 340;
	private static final int SECTION_HEIGHT = 15;
	private static final int SCROLLBAR_WIDTH = 4;
	private static final int CONTENT_TOP_PAD = 6;

	private final Screen parent;
	/**
	 * scrollables and baseY are parallel lists, so index i of each refers to the same widget; they
	 * must always be appended together.
	 */
	private final List<AbstractWidget> scrollables = new ArrayList<>();
	private final List<Integer> baseY = new ArrayList<>();
	private final List<Component> sectionLabels = new ArrayList<>();
	/**
	 * sectionY holds each header's unscrolled Y, in the same order as sectionLabels.
	 */
	private final List<Integer> sectionY = new ArrayList<>();
	/**
	 * Sorted, distinct scroll offsets that snap may settle on; buildStops rebuilds this list.
	 */
	private final List<Integer> stops = new ArrayList<>();
	/**
	 * Current scroll offset in pixels, always snapped to a stop by applyScroll.
	 */
	private int scroll;
	private int contentHeight;
	/**
	 * X of the first column; render uses it to left-align section labels.
	 */
	private int contentLeft;
	/**
	 * Kept in a field so mouseClicked can hit-test it for right-clicks; it is reset to null at the
	 * start of init.
	 */
	private Button displayModeButton;

	public LorvoLioConfigScreen(Screen parent) {
		super(Component.translatable("lorvolio.config.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		// The lists are cleared first because init runs again on every rebuild and resize, and
		// stale entries would break the index pairing.
		scrollables.clear();
		baseY.clear();
		sectionLabels.clear();
		sectionY.clear();
		displayModeButton = null;
		LorvoLioConfig config = LorvoLioConfig.get();

		boolean twoColumn = this.width >= TWO_COLUMN_MIN_WIDTH;
		// Example: width 400 uses two columns, (400-30)/2 = 185 clamped to 158, so totalWidth is
		// 322, left is 39 and right is 39+158+6 = 203; width 300 gives a single column of 270.
		int columnWidth = twoColumn ? Math.clamp((this.width - 30) / 2, 90, 158) : Math.clamp(this.width - 30, 90, 300);
		int gap = 6;
		int totalWidth = twoColumn ? columnWidth * 2 + gap : columnWidth;
		int left = Math.max(4, (this.width - totalWidth) / 2);
		int right = twoColumn ? left + columnWidth + gap : left;
		this.contentLeft = left;
		// Single-element arrays let section and add move the row cursor and the current column
		// while init keeps reading them.
		int[] cursor = {HEADER + CONTENT_TOP_PAD};
		boolean[] side = {true};

		section(cursor, side, twoColumn, "lorvolio.section.general");
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.enabled", config.enabled, () -> {
			config.enabled = !config.enabled;
			commit();
		}), "lorvolio.tip.enabled"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(Button.builder(
				Component.translatable("lorvolio.option.palette").append(": ").append(config.palette.label()),
				b -> {
					config.palette = config.palette.next();
					commit();
				}).bounds(0, 0, columnWidth, WIDGET_HEIGHT).build(), "lorvolio.tip.palette"));

		section(cursor, side, twoColumn, "lorvolio.section.severity");
		this.displayModeButton = Button.builder(
				Component.translatable("lorvolio.option.display_mode").append(": ").append(config.displayMode.label()),
				b -> {
					config.displayMode = config.displayMode.next();
					commit();
				}).bounds(0, 0, columnWidth, WIDGET_HEIGHT).build();
		this.displayModeButton.setTooltip(Tooltip.create(Component.empty()
				.append(config.displayMode.description())
				.append("\n\n")
				.append(Component.translatable("lorvolio.tip.display_mode"))));
		add(cursor, side, twoColumn, left, right, columnWidth, this.displayModeButton);

		section(cursor, side, twoColumn, "lorvolio.section.ring");
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.ring_enabled", config.ringEnabled, () -> {
			config.ringEnabled = !config.ringEnabled;
			commit();
		}), "lorvolio.tip.ring_enabled"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.markers_only", config.markersOnly, () -> {
			config.markersOnly = !config.markersOnly;
			commit();
		}), "lorvolio.tip.markers_only"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 24, 160, 1, config.ringRadius,
						v -> Component.translatable("lorvolio.option.ring_radius").append(": " + (int) v + "px"),
						v -> config.ringRadius = (int) v), "lorvolio.tip.ring_radius"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 10, 100, 1, config.ringOpacity,
						v -> Component.translatable("lorvolio.option.ring_opacity").append(": " + (int) v + "%"),
						v -> config.ringOpacity = (int) v), "lorvolio.tip.ring_opacity"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 0.4, 12.0, 0.2, config.ringLingerSeconds,
						v -> Component.translatable("lorvolio.option.ring_linger")
								.append(String.format(Locale.ROOT, ": %.1fs", v)),
						v -> config.ringLingerSeconds = (float) v), "lorvolio.tip.ring_linger"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.hide_in_menus", config.hideRingInMenus, () -> {
			config.hideRingInMenus = !config.hideRingInMenus;
			commit();
		}), "lorvolio.tip.hide_in_menus"));

		section(cursor, side, twoColumn, "lorvolio.section.panel");
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.panel_enabled", config.panelEnabled, () -> {
			config.panelEnabled = !config.panelEnabled;
			commit();
		}), "lorvolio.tip.panel_enabled"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.panel_distance", config.panelShowDistance, () -> {
			config.panelShowDistance = !config.panelShowDistance;
			commit();
		}), "lorvolio.tip.panel_distance"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.panel_direction", config.panelShowDirection, () -> {
			config.panelShowDirection = !config.panelShowDirection;
			commit();
		}), "lorvolio.tip.panel_direction"));
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.panel_group", config.panelGroupDuplicates, () -> {
			config.panelGroupDuplicates = !config.panelGroupDuplicates;
			commit();
		}), "lorvolio.tip.panel_group"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 1, 12, 1, config.panelMaxRows,
						v -> Component.translatable("lorvolio.option.panel_rows").append(": " + (int) v),
						v -> config.panelMaxRows = (int) v), "lorvolio.tip.panel_rows"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 0.5, 20.0, 0.5, config.panelLingerSeconds,
						v -> Component.translatable("lorvolio.option.panel_linger")
								.append(String.format(Locale.ROOT, ": %.1fs", v)),
						v -> config.panelLingerSeconds = (float) v), "lorvolio.tip.panel_linger"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 0.5, 2.0, 0.1, config.panelScale,
						v -> Component.translatable("lorvolio.option.panel_scale")
								.append(String.format(Locale.ROOT, ": %.1fx", v)),
						v -> config.panelScale = (float) v), "lorvolio.tip.panel_scale"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 0.5, 2.0, 0.1, config.panelFontScale,
						v -> Component.translatable("lorvolio.option.panel_font_scale")
								.append(String.format(Locale.ROOT, ": %.1fx", v)),
						v -> config.panelFontScale = (float) v), "lorvolio.tip.panel_font_scale"));

		section(cursor, side, twoColumn, "lorvolio.section.pulse");
		add(cursor, side, twoColumn, left, right, columnWidth, tip(toggle("lorvolio.option.pulse_enabled", config.pulseEnabled, () -> {
			config.pulseEnabled = !config.pulseEnabled;
			commit();
		}), "lorvolio.tip.pulse_enabled"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(Button.builder(
						Component.translatable("lorvolio.option.pulse_threshold").append(": ").append(config.pulseThreshold.label()),
						b -> {
							// IGNORED and INFO are never offered as a pulse threshold
							Severity next = config.pulseThreshold.next();
							while (next == Severity.IGNORED || next == Severity.INFO) {
								next = next.next();
							}
							config.pulseThreshold = next;
							commit();
						}).bounds(0, 0, columnWidth, WIDGET_HEIGHT).build(), "lorvolio.tip.pulse_threshold"));
		add(cursor, side, twoColumn, left, right, columnWidth,
				tip(new OptionSlider(0, 0, columnWidth, WIDGET_HEIGHT, 5, 100, 1, config.pulseOpacity,
						v -> Component.translatable("lorvolio.option.pulse_opacity").append(": " + (int) v + "%"),
						v -> config.pulseOpacity = (int) v), "lorvolio.tip.pulse_opacity"));

		section(cursor, side, twoColumn, "lorvolio.section.sounds");
		if (!side[0]) {
			cursor[0] += ROW_HEIGHT;
			side[0] = true;
		}
		// Added directly instead of through add so that it spans both columns at totalWidth and
		// its row always advances by exactly one ROW_HEIGHT.
		Button perSound = tip(Button.builder(Component.translatable("lorvolio.option.per_sound"),
				b -> this.minecraft.setScreenAndShow(new SoundEventScreen(this)))
				.bounds(left, cursor[0], totalWidth, WIDGET_HEIGHT).build(), "lorvolio.tip.per_sound");
		this.scrollables.add(perSound);
		this.baseY.add(cursor[0]);
		addRenderableWidget(perSound);
		cursor[0] += ROW_HEIGHT;

		// contentHeight is an absolute screen Y including the header, not a height measured from
		// the viewport top; maxScroll and contentSpan subtract the viewport edges from it.
		this.contentHeight = cursor[0] + 4;

		// Example: width 400 gives resetWidth = min(110, max(60, 125)) = 110 and doneWidth =
		// min(150, max(60, 90)) = 90, so the footer is 204 wide and starts at x 98.
		int resetWidth = Math.min(110, Math.max(60, this.width / 3 - 8));
		int doneWidth = Math.min(150, Math.max(60, this.width / 2 - resetWidth));
		int footerWidth = resetWidth + 4 + doneWidth;
		int footerLeft = Math.max(4, (this.width - footerWidth) / 2);
		int footerY = this.height - FOOTER + 6;
		// The footer buttons are not put in scrollables, so they never move with scrolling or get
		// hidden by applyScroll.
		addRenderableWidget(tip(Button.builder(Component.translatable("lorvolio.option.reset"), b -> {
			LorvoLioConfig.get().resetToDefaults();
			commit();
		}).bounds(footerLeft, footerY, resetWidth, WIDGET_HEIGHT).build(), "lorvolio.tip.reset"));
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
				.bounds(footerLeft + resetWidth + 4, footerY, doneWidth, WIDGET_HEIGHT).build());

		// buildStops must follow the line that sets contentHeight, because maxScroll reads it;
		// applyScroll then snaps the kept scroll and positions every widget.
		buildStops();
		applyScroll();
	}

	/**
	 * Returns the same widget so tooltips can be attached inline around the builders.
	 */
	private static <T extends AbstractWidget> T tip(T widget, String key) {
		widget.setTooltip(Tooltip.create(Component.translatable(key)));
		return widget;
	}

	/**
	 * In two-column mode, a row holding only a left widget is closed first so a header never sits
	 * beside it; the header then takes SECTION_HEIGHT pixels.
	 */
	private void section(int[] cursor, boolean[] leftSide, boolean twoColumn, String key) {
		if (twoColumn && !leftSide[0]) {
			cursor[0] += ROW_HEIGHT;
			leftSide[0] = true;
		}
		this.sectionLabels.add(Component.translatable(key));
		this.sectionY.add(cursor[0]);
		cursor[0] += SECTION_HEIGHT;
	}

	private Button toggle(String key, boolean current, Runnable onToggle) {
		// The label captures the state at build time and stays correct only because commit
		// rebuilds the screen after each toggle.
		Component state = Component.translatable(current ? "options.on" : "options.off");
		return Button.builder(Component.translatable(key).append(": ").append(state), b -> onToggle.run())
				.bounds(0, 0, WIDGET_HEIGHT, WIDGET_HEIGHT).build();
	}

	/**
	 * In two columns, widgets fill the left then the right slot, and the cursor advances only
	 * after the right one; for example, two widgets starting at Y 48 both land on 48 and the
	 * cursor moves to 70.
	 */
	private void add(int[] cursor, boolean[] leftSide, boolean twoColumn, int left, int right, int columnWidth,
			AbstractWidget widget) {
		int x = leftSide[0] ? left : right;
		widget.setX(x);
		widget.setY(cursor[0]);
		// Only Buttons are resized; sliders keep the width they were constructed with.
		if (widget instanceof Button) {
			widget.setWidth(columnWidth);
		}
		this.scrollables.add(widget);
		this.baseY.add(cursor[0]);
		addRenderableWidget(widget);
		if (!twoColumn) {
			cursor[0] += ROW_HEIGHT;
			return;
		}
		if (leftSide[0]) {
			leftSide[0] = false;
		} else {
			leftSide[0] = true;
			cursor[0] += ROW_HEIGHT;
		}
	}

	/** Saves the config and rebuilds the widgets on the next tick, keeping the scroll position. */
	private void commit() {
		LorvoLioConfig.get().save();
		// Running the rebuild as a later task means the widget list is not replaced while the
		// clicked widget's handler is still running.
		this.minecraft.execute(() -> {
			// If another screen, such as the per-sound screen, became current before the task
			// runs, the rebuild is skipped.
			if (this.minecraft.gui.screen() != this) {
				return;
			}
			int keep = this.scroll;
			rebuildWidgets();
			// The scroll is restored after the rebuild and then re-applied so the widgets move
			// back to the same place.
			this.scroll = keep;
			applyScroll();
		});
	}

	private int viewportTop() {
		return HEADER;
	}

	private int viewportBottom() {
		return this.height - FOOTER;
	}

	private int contentSpan() {
		// At least 1 so the thumb-height division in render can never divide by zero.
		return Math.max(1, this.contentHeight - viewportTop());
	}

	private int maxScroll() {
		// Example: height 240 puts the viewport bottom at 208, so a contentHeight of 400 allows
		// 192 pixels of scroll; content that already fits gives 0.
		return Math.max(0, this.contentHeight - viewportBottom());
	}

	private int scrollbarLeft() {
		return this.width - SCROLLBAR_WIDTH - 1;
	}

	private static boolean over(AbstractWidget widget, double mouseX, double mouseY) {
		// Tolerates null for displayModeButton and ignores hidden widgets, so right-clicks on a
		// scrolled-away button do nothing.
		return widget != null && widget.visible && mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
				&& mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight();
	}

	private boolean overScrollbar(double mouseX, double mouseY) {
		// The hit area covers the 5 pixel columns from scrollbarLeft to width-1 inclusive, limited
		// to the viewport height.
		return mouseX >= scrollbarLeft() && mouseX <= this.width - 1 && mouseY >= viewportTop() && mouseY < viewportBottom();
	}

	/**
	 * Each stop is the offset that brings a header or row to the viewport top less
	 * CONTENT_TOP_PAD; for example, a row at Y 70 gives 70-42-6 = 22, and the first row at 48
	 * gives 0. The TreeSet removes duplicates and sorts the stops, and 0 and the maximum are
	 * always included.
	 */
	private void buildStops() {
		int max = maxScroll();
		TreeSet<Integer> unique = new TreeSet<>();
		unique.add(0);
		unique.add(max);
		for (int y : this.sectionY) {
			unique.add(Math.clamp(y - viewportTop() - CONTENT_TOP_PAD, 0, max));
		}
		for (int y : this.baseY) {
			unique.add(Math.clamp(y - viewportTop() - CONTENT_TOP_PAD, 0, max));
		}
		this.stops.clear();
		this.stops.addAll(unique);
	}

	private int snap(int target) {
		int max = maxScroll();
		int clamped = Math.clamp(target, 0, max);
		int best = clamped;
		int bestDistance = Integer.MAX_VALUE;
		for (int stop : this.stops) {
			int distance = Math.abs(stop - clamped);
			// The comparison is strict and stops are ascending, so a target exactly midway between
			// two stops snaps to the lower one.
			if (distance < bestDistance) {
				bestDistance = distance;
				best = stop;
			}
		}
		return best;
	}

	private void scrollTo(int target) {
		this.scroll = target;
		applyScroll();
	}

	private void applyScroll() {
		this.scroll = snap(this.scroll);
		// When the viewport is shorter than one widget, partly visible widgets are shown;
		// otherwise only widgets that fit entirely are shown.
		boolean roomForWholeRow = viewportBottom() - viewportTop() >= WIDGET_HEIGHT;
		for (int i = 0; i < this.scrollables.size(); i++) {
			AbstractWidget widget = this.scrollables.get(i);
			int y = this.baseY.get(i) - this.scroll;
			widget.setY(y);
			widget.visible = roomForWholeRow
					? y >= viewportTop() && y + widget.getHeight() <= viewportBottom()
					: y + widget.getHeight() > viewportTop() && y < viewportBottom();
			// Tying active to visible stops hidden widgets from taking clicks or keyboard focus.
			widget.active = widget.visible;
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// The event is consumed only when there is something to scroll; otherwise the default
		// handling runs.
		if (maxScroll() > 0) {
			// One wheel notch moves by one row height before snapping; a notch of 1.0 from scroll
			// 44 targets 22.
			scrollTo(this.scroll - (int) Math.round(scrollY * ROW_HEIGHT));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int track = maxScroll();
		// Right-clicking the display mode button cycles backwards
		if (event.button() == 1 && over(this.displayModeButton, event.x(), event.y())) {
			LorvoLioConfig config = LorvoLioConfig.get();
			config.displayMode = config.displayMode.previous();
			commit();
			return true;
		}
		// A click on the track jumps there instead of dragging the thumb.
		if (track > 0 && overScrollbar(event.x(), event.y())) {
			int trackHeight = Math.max(1, viewportBottom() - viewportTop());
			// The double minus int gives a floating fraction; with a track of 166, a click at Y
			// 125 gives 0.5, which maps to 96 of a 192 maximum before snapping.
			double fraction = (event.y() - viewportTop()) / trackHeight;
			scrollTo((int) Math.round(fraction * track));
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(gfx, mouseX, mouseY, partialTick);

		// Clipping keeps header text that overlaps the viewport edges from drawing over the title
		// or footer.
		gfx.enableScissor(0, viewportTop(), this.width, viewportBottom());
		for (int i = 0; i < this.sectionLabels.size(); i++) {
			int y = this.sectionY.get(i) - this.scroll;
			if (y + SECTION_HEIGHT > viewportTop() && y < viewportBottom()) {
				gfx.text(this.font, this.sectionLabels.get(i), this.contentLeft, y + 3, 0xFFD8D8D8);
			}
		}
		gfx.disableScissor();

		gfx.centeredText(this.font, this.title, this.width / 2, 9, 0xFFFFFFFF);
		// Read on every frame, so the count follows whatever rule set is active.
		int rules = RuleLoader.active().ruleCount();
		gfx.centeredText(this.font, Component.translatable("lorvolio.config.rules_loaded", rules),
				this.width / 2, 24, 0xFF9E9E9E);

		if (maxScroll() > 0) {
			int trackTop = viewportTop();
			int trackHeight = viewportBottom() - viewportTop();
			// Example: a 166-pixel track and a contentSpan of 358 give 166*166/358 = 76; at scroll
			// 96 of 192 the thumb top sits at 42 + 90*96/192 = 87.
			int thumbHeight = Math.max(16, trackHeight * trackHeight / contentSpan());
			int thumbY = trackTop + (trackHeight - thumbHeight) * this.scroll / Math.max(1, maxScroll());
			boolean hovered = overScrollbar(mouseX, mouseY);
			gfx.fill(scrollbarLeft(), trackTop, this.width - 1, trackTop + trackHeight, hovered ? 0x60FFFFFF : 0x40FFFFFF);
			gfx.fill(scrollbarLeft(), thumbY, this.width - 1, thumbY + thumbHeight, hovered ? 0xFFFFFFFF : 0xC0FFFFFF);
		}
	}

	@Override
	public void onClose() {
		// Saves again on close, covering changes that did not pass through commit.
		LorvoLioConfig.get().save();
		this.minecraft.setScreenAndShow(this.parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
