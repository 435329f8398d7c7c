/*
 * Translation keys for the helmet's two key mappings and for the controls category they are listed
 * under.
 */
package com.alsator.aviatorhelmet;

/**
 * Key binding names for the aviator helmet's actions.
 */
public final class AviatorKeyNames {

    public static final String GOGGLES = "key.create_stats.aviator_helmet_goggles";
    public static final String TONE = "key.create_stats.aviator_helmet_tone";
    public static final String CATEGORY = "key.categories.create_stats";

    private AviatorKeyNames() {}
}
