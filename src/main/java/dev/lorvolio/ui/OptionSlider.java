/*
 * A slider that maps its 0..1 position to a value in [min, max], rounded to step, shows that value
 * through the formatter and passes each change to the sink. It saves the shared config when the
 * mouse is released, not on every drag update.
 */
package dev.lorvolio.ui;

import dev.lorvolio.config.LorvoLioConfig;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OptionSlider extends AbstractSliderButton {

	public interface Formatter {
		Component format(double value);
	}

	private final double min;
	private final double max;
	private final double step;
	private final Formatter formatter;
	private final DoubleConsumer sink;
	// The super constructor calls updateMessage before the fields are set
	private final boolean ready;

	public OptionSlider(int x, int y, int width, int height, double min, double max, double step,
			double current, Formatter formatter, DoubleConsumer sink) {
		// The parent is given the start position already normalised into 0..1.
		super(x, y, width, height, Component.empty(), normalise(current, min, max));
		this.min = min;
		this.max = max;
		this.step = step;
		this.formatter = formatter;
		this.sink = sink;
		this.ready = true;
		// Builds the label that the guarded call made during super construction skipped.
		updateMessage();
	}

	private static double normalise(double current, double min, double max) {
		// An empty or inverted range puts the slider at the start.
		if (max <= min) {
			return 0.0;
		}
		return Math.clamp((current - min) / (max - min), 0.0, 1.0);
	}

	public double actualValue() {
		double raw = min + this.value * (max - min);
		if (step > 0.0) {
			// Example: range 0.4 to 12 with step 0.2 at position 0.5 gives raw 6.2, then 31 steps,
			// so 6.2.
			raw = Math.round(raw / step) * step;
		}
		// Clamping again keeps rounding from pushing the value past either end.
		return Math.clamp(raw, min, max);
	}

	@Override
	protected void updateMessage() {
		if (!ready) {
			return;
		}
		setMessage(formatter.format(actualValue()));
	}

	@Override
	protected void applyValue() {
		if (!ready) {
			return;
		}
		sink.accept(actualValue());
	}

	@Override
	public void onRelease(MouseButtonEvent event) {
		super.onRelease(event);
		if (ready) {
			// Saving only on release avoids writing the file on every drag update.
			LorvoLioConfig.get().save();
		}
	}
}
