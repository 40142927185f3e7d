// Stand-in for Minecraft (see README): text, literal or translated through the loaded language.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import net.minecraft.locale.Language;

/**
 * A class here; the game's Component is an interface, and these factories return MutableComponent.
 */
public class Component {

    /** A translation key, or the text itself when {@code literal}. */
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final boolean literal;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String key, String fallback, Object[] args, boolean literal) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
        this.literal = literal;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, key, args, false);
    }

    public static Component translatableWithFallback(String key, String fallback) {
        return new Component(key, fallback, new Object[0], false);
    }

    public static Component literal(String text) {
        return new Component(text, text, null, true);
    }

    public static Component empty() {
        return literal("");
    }

    public Component append(String text) {
        return append(literal(text));
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** The text with its translation resolved and its arguments put in place, then its siblings. */
    public String getString() {
        StringBuilder out = new StringBuilder(literal ? key : format(Language.getOrDefault(key, fallback)));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    private String format(String pattern) {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            // String.format takes any Java specifier, while the game's translation formatting
            // handles only %s, %n$s and %%.
            return String.format(Locale.ROOT, pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
