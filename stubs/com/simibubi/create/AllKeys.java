// Stands in for Create's com.simibubi.create.AllKeys.
package com.simibubi.create;

public enum AllKeys {
    TOOL_MENU;

    public boolean isPressed() {
        return false;
    }
}
