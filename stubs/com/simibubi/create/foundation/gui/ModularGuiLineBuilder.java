// Stands in for Create's com.simibubi.create.foundation.gui.ModularGuiLineBuilder.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;
import com.simibubi.create.foundation.gui.widget.TooltipArea;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.components.EditBox;

public class ModularGuiLineBuilder {

    private final Map<String, Object> widgets = new LinkedHashMap<>();

    public ModularGuiLineBuilder addSelectionScrollInput(int x, int width,
            BiConsumer<SelectionScrollInput, Label> inputTransform, String dataKey) {
        SelectionScrollInput input = new SelectionScrollInput();
        inputTransform.accept(input, new Label());
        widgets.put(dataKey, input);
        return this;
    }

    public ModularGuiLineBuilder addIntegerTextInput(int x, int width, BiConsumer<EditBox, TooltipArea> inputTransform,
            String dataKey) {
        widgets.put(dataKey, inputTransform);
        return this;
    }

    public ModularGuiLineBuilder addTextInput(int x, int width, BiConsumer<EditBox, TooltipArea> inputTransform,
            String dataKey) {
        widgets.put(dataKey, inputTransform);
        return this;
    }

    public Map<String, Object> getWidgets() {
        return widgets;
    }
}
