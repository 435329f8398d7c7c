// Stands in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    public String resolve() {
        String template = fallback != null ? fallback : key;
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c == '%' && i + 1 < template.length()) {
                char d = template.charAt(i + 1);
                if (d == '%') {
                    out.append('%');
                    i += 2;
                    continue;
                }
                if (d == 's') {
                    out.append(argText(next++));
                    i += 2;
                    continue;
                }
                int j = i + 1;
                while (j < template.length() && Character.isDigit(template.charAt(j))) {
                    j++;
                }
                if (j > i + 1 && j + 2 < template.length() + 1 && template.startsWith("$s", j)) {
                    out.append(argText(Integer.parseInt(template.substring(i + 1, j)) - 1));
                    i = j + 2;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private String argText(int index) {
        if (index < 0 || index >= args.length) {
            return "";
        }
        Object arg = args[index];
        if (arg instanceof FormattedText text) {
            return text.getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(resolve());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, resolve());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TranslatableContents other && key.equals(other.key)
                && java.util.Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args));
    }

    @Override
    public int hashCode() {
        return (key.hashCode() * 31 + java.util.Objects.hashCode(fallback)) * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
