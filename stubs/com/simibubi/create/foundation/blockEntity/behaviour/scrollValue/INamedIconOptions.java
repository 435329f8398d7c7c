// Stands in for Create's com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.gui.AllIcons;

public interface INamedIconOptions {

    AllIcons getIcon();

    String getTranslationKey();
}
