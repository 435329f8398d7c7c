// Stands in for Minecraft's net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    default String getString(int maxLength) {
        String s = getString();
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit(text -> {
            sb.append(text);
            return Optional.empty();
        });
        return sb.toString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    default List<Component> toFlatList(Style style) {
        List<Component> list = new ArrayList<>();
        visit((s, text) -> {
            if (!text.isEmpty()) {
                list.add(literal(text).withStyle(s));
            }
            return Optional.empty();
        }, style);
        return list;
    }

    default boolean contains(Component other) {
        if (equals(other)) {
            return true;
        }
        for (Component sibling : getSiblings()) {
            if (sibling.contains(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        Style own = getStyle().applyTo(style);
        Optional<T> result = getContents().visit(consumer, own);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    static Component nullToEmpty(String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableEscape(String key, Object... args) {
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }
}
