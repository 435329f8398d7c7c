/*
 * Numbered-mode holders; modeLabel returns the label at the current mode index, or an empty
 * component when that index falls outside the label list.
 */
package com.alsator.power;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface Adjustable {

    int getMode();

    void setMode(int mode);

    List<Component> modeLabels();

    default Component modeLabel() {
        List<Component> labels = this.modeLabels();
        int mode = this.getMode();
        return mode >= 0 && mode < labels.size() ? labels.get(mode) : Component.empty();
    }
}
