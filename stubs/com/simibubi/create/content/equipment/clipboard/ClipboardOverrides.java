// Stands in for Create's com.simibubi.create.content.equipment.clipboard.ClipboardOverrides.
package com.simibubi.create.content.equipment.clipboard;

public class ClipboardOverrides {

    public enum ClipboardType {
        EMPTY, WRITTEN, EDITING
    }
}
