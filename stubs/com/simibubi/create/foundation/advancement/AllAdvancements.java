// Stands in for Create's com.simibubi.create.foundation.advancement.AllAdvancements.
package com.simibubi.create.foundation.advancement;

public class AllAdvancements {

    public static final CreateAdvancement DISPLAY_LINK = new CreateAdvancement("display_link");
}
