/*
 * Classifies kinetic blocks into a fixed set of types. Each type carries an icon size, whether to
 * show a label, and membership in role groups: transfer, source, machine or observer. Two
 * classifiers map text to a type through ordered substring checks. fromClassName works on a class
 * name; fromIdentity works on a lowercased join of resource id, title and class name, then falls
 * back to fromClassName. displayNameFromClassName turns a class name into spaced words.
 */
package com.alsator.topology;

import java.util.Locale;

/**
 * NetworkGraph hashes the ordinal, so reordering or inserting constants changes every content
 * hash.
 */
public enum NodeType {
    SHAFT(5, false),
    COGWHEEL(5, false),
    LARGE_COGWHEEL(5, false),
    GEARBOX(5, false),
    GEARSHIFT(5, false),
    SPEED_CONTROLLER(7, false),
    BELT(5, false),
    CHAIN_DRIVE(5, false),
    MECHANICAL_PRESS(7, true),
    MECHANICAL_MIXER(7, true),
    MECHANICAL_DRILL(7, true),
    MECHANICAL_SAW(7, true),
    DEPLOYER(7, true),
    ENCASED_FAN(7, true),
    MILLSTONE(7, true),
    CRUSHING_WHEEL(7, true),
    WATER_WHEEL(7, true),
    WINDMILL(7, true),
    HAND_CRANK(7, true),
    STEAM_ENGINE(7, true),
    CREATIVE_MOTOR(7, true),
    FLYWHEEL(7, true),
    GAUGE(7, true),
    OTHER(5, true);

    private final int iconSize;
    private final boolean showLabel;

    NodeType(int iconSize, boolean showLabel) {
        this.iconSize = iconSize;
        this.showLabel = showLabel;
    }

    public int getIconSize() {
        return iconSize;
    }

    public boolean showLabel() {
        return showLabel;
    }

    /**
     * FLYWHEEL counts as transfer while still showing a label. GAUGE and OTHER fall in none of the
     * transfer, source or machine groups.
     */
    public boolean isTransferOrgan() {
        return switch (this) {
            case SHAFT, COGWHEEL, LARGE_COGWHEEL, GEARBOX, GEARSHIFT, SPEED_CONTROLLER,
                 BELT, CHAIN_DRIVE, FLYWHEEL -> true;
            default -> false;
        };
    }

    public boolean isSourceType() {
        return switch (this) {
            case WATER_WHEEL, WINDMILL, HAND_CRANK, STEAM_ENGINE, CREATIVE_MOTOR -> true;
            default -> false;
        };
    }

    public boolean isObserverLike() {
        return this == GAUGE;
    }

    public boolean isMachineLike() {
        return switch (this) {
            case MECHANICAL_PRESS, MECHANICAL_MIXER, MECHANICAL_DRILL, MECHANICAL_SAW,
                 DEPLOYER, ENCASED_FAN, MILLSTONE, CRUSHING_WHEEL -> true;
            default -> false;
        };
    }

    /**
     * The checks are plain substring tests, so their order decides overlaps. "PoweredShaft" is
     * tested before "Shaft", giving STEAM_ENGINE. "LargeCog" is tested before "Cog", so
     * "LargeCogwheelBlockEntity" becomes LARGE_COGWHEEL, not COGWHEEL.
     */
    public static NodeType fromClassName(String className) {
        if (className.contains("CreativeMotor")) return CREATIVE_MOTOR;
        if (className.contains("PoweredShaft")) return STEAM_ENGINE;
        if (className.contains("WaterWheel")) return WATER_WHEEL;
        if (className.contains("WindmillBearing")) return WINDMILL;
        if (className.contains("HandCrank")) return HAND_CRANK;
        if (className.contains("SteamEngine")) return STEAM_ENGINE;

        if (className.contains("MechanicalPress")) return MECHANICAL_PRESS;
        if (className.contains("MechanicalMixer")) return MECHANICAL_MIXER;
        // Matches any class name containing these words anywhere, not only the machine names.
        if (className.contains("Drill")) return MECHANICAL_DRILL;
        if (className.contains("Saw")) return MECHANICAL_SAW;
        if (className.contains("Deployer")) return DEPLOYER;
        if (className.contains("EncasedFan")) return ENCASED_FAN;
        if (className.contains("Millstone")) return MILLSTONE;
        if (className.contains("CrushingWheel")) return CRUSHING_WHEEL;

        if (className.contains("Flywheel")) return FLYWHEEL;
        if (className.contains("SpeedController")) return SPEED_CONTROLLER;
        if (className.contains("Gearshift")) return GEARSHIFT;
        if (className.contains("Gearbox")) return GEARBOX;
        if (className.contains("LargeCog")) return LARGE_COGWHEEL;
        if (className.contains("Cog")) return COGWHEEL;
        if (className.contains("Belt")) return BELT;
        if (className.contains("ChainDrive")) return CHAIN_DRIVE;

        // Gauges are tested before the generic Shaft check, which catches everything else with
        // Shaft in its name before the OTHER default.
        if (className.contains("Gauge") || className.contains("Stressometer") || className.contains("Speedometer"))
            return GAUGE;

        if (className.contains("Shaft")) return SHAFT;
        return OTHER;
    }

    public static NodeType fromIdentity(String resourceId, String title, String className) {
        // Null parts become empty strings, and the parts are joined with spaces. For a null
        // resource id and the title "Drill", the text is " Drill ", which lowercases to " drill "
        // and matches the " drill" check below.
        String id = (resourceId == null ? "" : resourceId) + " "
            + (title == null ? "" : title) + " "
            + (className == null ? "" : className);
        String normalized = id.toLowerCase(Locale.ROOT);
        if (normalized.contains("creative motor")) return CREATIVE_MOTOR;
        if (normalized.contains("water wheel")) return WATER_WHEEL;
        // Matching "windmill" alone already covers "windmill bearing".
        if (normalized.contains("windmill bearing") || normalized.contains("windmill")) return WINDMILL;
        if (normalized.contains("hand crank")) return HAND_CRANK;
        if (normalized.contains("steam engine")) return STEAM_ENGINE;
        if (normalized.contains("powered shaft") || normalized.contains("poweredshaft")) return STEAM_ENGINE;

        if (normalized.contains("mechanical press")) return MECHANICAL_PRESS;
        if (normalized.contains("mechanical mixer")) return MECHANICAL_MIXER;
        if (normalized.contains("mechanical drill") || normalized.contains(" drill")) return MECHANICAL_DRILL;
        if (normalized.contains("mechanical saw") || normalized.contains(" saw")) return MECHANICAL_SAW;
        if (normalized.contains("deployer")) return DEPLOYER;
        if (normalized.contains("encased fan")) return ENCASED_FAN;
        if (normalized.contains("millstone")) return MILLSTONE;
        if (normalized.contains("crushing wheel")) return CRUSHING_WHEEL;

        // The bare " gauge" pattern needs a leading space, so it matches a word starting with
        // gauge but not one ending in it.
        if (normalized.contains("stress gauge") || normalized.contains("speed gauge")
            || normalized.contains("stressometer") || normalized.contains("speedometer")
            || normalized.contains(" gauge")) return GAUGE;

        if (normalized.contains("rotation speed controller") || normalized.contains("speed controller")) return SPEED_CONTROLLER;
        if (normalized.contains("gearshift") || normalized.contains("gear shift")) return GEARSHIFT;
        if (normalized.contains("gearbox")) return GEARBOX;
        if (normalized.contains("large cogwheel") || normalized.contains("large cog wheel")
            || normalized.contains("largecog") || normalized.contains("large_cog")) return LARGE_COGWHEEL;
        if (normalized.contains("cogwheel") || normalized.contains("cog wheel")) return COGWHEEL;
        if (normalized.contains("chain drive")) return CHAIN_DRIVE;
        if (normalized.contains("belt")) return BELT;

        if (normalized.contains("flywheel")) return FLYWHEEL;
        if (normalized.contains("shaft")) return SHAFT;
        // The lowercase checks above cannot see every camel-case join, so the class name is
        // tried again in its original case.
        return fromClassName(className == null ? "" : className);
    }

    /**
     * Removes every "BlockEntity", "TileEntity" and uppercase "BE", wherever they occur. A space
     * goes in only where a lowercase letter is followed by an uppercase one. For example,
     * "MechanicalPressBlockEntity" becomes "Mechanical Press". If nothing is left, the result is
     * "Machine".
     */
    public static String displayNameFromClassName(String className) {
        String name = className
            .replace("BlockEntity", "")
            .replace("TileEntity", "")
            .replace("BE", "");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1))) {
                result.append(' ');
            }
            result.append(c);
        }
        String display = result.toString().trim();
        return display.isEmpty() ? "Machine" : display;
    }
}
