// Stands in for Catnip's net.createmod.catnip.lang.LangBuilder.
package net.createmod.catnip.lang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LangBuilder {

    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }

    public LangBuilder space() {
        return text(" ");
    }

    public LangBuilder newLine() {
        return text("\n");
    }

    public LangBuilder translate(String langKey, Object... args) {
        return add(Component.translatable(namespace + "." + langKey, args));
    }

    public LangBuilder text(String literalText) {
        return add(Component.literal(literalText));
    }

    public LangBuilder text(ChatFormatting format, String literalText) {
        return add(Component.literal(literalText).withStyle(format));
    }

    public LangBuilder add(LangBuilder other) {
        return add(other.component());
    }

    public LangBuilder add(Component customComponent) {
        MutableComponent copy = customComponent instanceof MutableComponent mutable ? mutable
                : Component.empty().append(customComponent);
        component = component == null ? copy : component.append(copy);
        return this;
    }

    public LangBuilder style(ChatFormatting format) {
        component = component().withStyle(format);
        return this;
    }

    public LangBuilder color(int color) {
        component = component().withColor(color);
        return this;
    }

    public MutableComponent component() {
        if (component == null) {
            component = Component.empty();
        }
        return component;
    }

    public String string() {
        return component().getString();
    }

    public void forGoggles(List<? super MutableComponent> tooltip) {
        forGoggles(tooltip, 0);
    }

    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + indents)).append(component()));
    }

    public void addTo(List<? super MutableComponent> tooltip) {
        tooltip.add(component());
    }
}
