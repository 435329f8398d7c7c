// Stands in for Minecraft's net.minecraft.client.gui.components.CycleButton.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final OptionInstanceTooltip<T> tooltipSupplier;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component message, Component name, int index, T value,
            List<T> values, Function<T, Component> valueStringifier, OnValueChange<T> onValueChange,
            OptionInstanceTooltip<T> tooltipSupplier, boolean displayOnlyValue) {
        super(x, y, width, height, message);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        updateTooltip();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> booleanBuilder(Component componentOn, Component componentOff) {
        return new Builder<Boolean>(value -> value ? componentOn : componentOff).withValues(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    public static Builder<Boolean> onOffBuilder() {
        return booleanBuilder(Component.translatable("options.on"), Component.translatable("options.off"));
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return onOffBuilder().withInitialValue(initialValue);
    }

    private void updateTooltip() {
        setTooltip(tooltipSupplier.apply(value));
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) {
            return;
        }
        cycleValue(net.minecraft.client.gui.screens.Screen.hasShiftDown() ? -1 : 1);
    }

    private void cycleValue(int delta) {
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0.0) {
            cycleValue(-1);
        } else if (scrollY < 0.0) {
            cycleValue(1);
        }
        return true;
    }

    public void setValue(T value) {
        int found = values.indexOf(value);
        if (found != -1) {
            index = found;
        }
        updateValue(value);
    }

    private void updateValue(T value) {
        setMessage(createLabelForValue(value));
        this.value = value;
        updateTooltip();
    }

    private Component createLabelForValue(T value) {
        return displayOnlyValue ? valueStringifier.apply(value) : createFullName(value);
    }

    private Component createFullName(T value) {
        return Component.empty().append(name).append(": ").append(valueStringifier.apply(value));
    }

    public T getValue() {
        return value;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private OptionInstanceTooltip<T> tooltipSupplier = value -> null;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            int found = values.indexOf(initialValue);
            if (found != -1) {
                this.initialIndex = found;
            }
            return this;
        }

        public Builder<T> withTooltip(OptionInstanceTooltip<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(Component message) {
            return create(0, 0, 150, 20, message);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> { });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                OnValueChange<T> onValueChange) {
            T value = initialValue != null ? initialValue : (values.isEmpty() ? null : values.get(initialIndex));
            Component valueLabel = value == null ? Component.empty() : valueStringifier.apply(value);
            Component message = displayOnlyValue ? valueLabel
                    : Component.empty().append(name).append(": ").append(valueLabel);
            return new CycleButton<>(x, y, width, height, message, name, initialIndex, value, values,
                    valueStringifier, onValueChange, tooltipSupplier, displayOnlyValue);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface OptionInstanceTooltip<T> extends Function<T, Tooltip> {
    }
}
