// Stands in for Create's com.simibubi.create.foundation.gui.widget.SelectionScrollInput.
package com.simibubi.create.foundation.gui.widget;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class SelectionScrollInput extends ScrollInput {

    protected List<? extends Component> options = new ArrayList<>();

    public SelectionScrollInput forOptions(List<? extends Component> options) {
        this.options = options;
        withRange(0, options.size());
        return this;
    }

    public List<? extends Component> getOptions() {
        return options;
    }
}
