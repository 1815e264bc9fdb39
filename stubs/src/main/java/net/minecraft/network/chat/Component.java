package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.resources.language.I18n;

/**
 * Stand-in for the game's Component: a literal text, or a translation key with its arguments that
 * {@link #getString()} resolves through the language files. Not the game's code.
 */
public final class Component {
    /** A format specifier: {@code %s}, {@code %2$s}, {@code %%}, or another letter left as it is. */
    private static final Pattern SPECIFIER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");

    private final String text;
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, true, args.clone());
    }

    /** The text as shown: a literal as is, a translation from the language with its arguments put in. */
    public String getString() {
        if (!translatable) {
            return text;
        }
        return format(I18n.language().getOrDefault(text, text));
    }

    // %s takes the next argument, %N$s the N-th, %% gives a percent sign. A specifier without an
    // argument, or of another kind, stays as written.
    private String format(String pattern) {
        Matcher m = SPECIFIER.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replaced = m.group();
            if (m.group(2).equals("%") && m.group(1) == null) {
                replaced = "%";
            } else if (m.group(2).equals("s")) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index >= 0 && index < args.length) {
                    replaced = argument(args[index]);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replaced));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String argument(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.translatable == translatable && c.text.equals(text)
                && Arrays.equals(c.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return translatable
                ? "translation{key='" + text + "', args=" + Arrays.toString(args) + "}"
                : "literal{" + text + "}";
    }
}
