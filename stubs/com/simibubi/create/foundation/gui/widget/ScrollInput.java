// Stands in for Create's com.simibubi.create.foundation.gui.widget.ScrollInput.
package com.simibubi.create.foundation.gui.widget;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ScrollInput {

    protected int min;
    protected int max = 1;
    protected int state;
    protected Component title = Component.empty();
    protected Consumer<Integer> onScroll = v -> { };

    public ScrollInput withRange(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public ScrollInput titled(MutableComponent title) {
        this.title = title;
        return this;
    }

    public ScrollInput calling(Consumer<Integer> onScroll) {
        this.onScroll = onScroll;
        return this;
    }

    public ScrollInput setState(int state) {
        this.state = Math.max(min, Math.min(max - 1, state));
        return this;
    }

    public int getState() {
        return state;
    }
}
