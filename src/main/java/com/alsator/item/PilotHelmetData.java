/*
 * Holds a pilot helmet's settings (vehicle mode, seated auto mode, visor, vignette strength, HUD
 * scale, night vision, stored energy) and three block links, and converts them to and from an NBT
 * compound. Callers get an instance from load, change it through setters that clamp or default bad
 * input, and write it back with save. Missing or malformed keys in load keep the field defaults,
 * so a null or empty tag gives a default object. The three LinkedNode fields are final: they are
 * filled in place on load and handed out as live references by their getters.
 */
package com.alsator.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class PilotHelmetData {
    /**
     * Saved by constant name, not by displayName, so a stored name that matches no constant loads
     * as FIGHTER; displayName is only the text shown, for example in the helmet tooltip.
     */
    public enum Mode {
        OTOMOBIL("Otomobil"),
        TANK("Tank"),
        FIGHTER("Fighter"),
        COMMERCIAL("Commercial");

        private final String displayName;

        Mode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Saved by constant name like Mode; an unrecognized stored name loads as CLASSIC.
     */
    public enum NightVisionMode {
        CLASSIC("Classic"),
        TACTICAL("Tactical NVG");

        private final String displayName;

        NightVisionMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * A node counts as linked only when both dimension and position are set; a name on its own
     * never makes a link.
     */
    public static class LinkedNode {
        @Nullable
        private ResourceLocation dimensionId;
        @Nullable
        private BlockPos targetPos;
        /**
         * Never null: it starts empty, clear() resets it to empty and the setter turns null into
         * empty.
         */
        private String targetName = "";

        public boolean isLinked() {
            return dimensionId != null && targetPos != null;
        }

        public void clear() {
            dimensionId = null;
            targetPos = null;
            targetName = "";
        }

        /**
         * The Dimension and TargetPos keys are left out when their fields are null, but TargetName
         * is always written, so even an unlinked node saves as a non-empty tag.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (dimensionId != null) {
                tag.putString("Dimension", dimensionId.toString());
            }
            if (targetPos != null) {
                tag.putLong("TargetPos", targetPos.asLong());
            }
            tag.putString("TargetName", targetName);
            return tag;
        }

        /**
         * A null or empty tag gives an unlinked node. Fields are read one by one, and tryParse
         * yields null for an unparsable dimension, which can leave the node half filled.
         */
        public static LinkedNode load(CompoundTag tag) {
            LinkedNode node = new LinkedNode();
            if (tag == null || tag.isEmpty()) {
                return node;
            }
            if (tag.contains("Dimension")) {
                node.dimensionId = ResourceLocation.tryParse(tag.getString("Dimension"));
            }
            if (tag.contains("TargetPos")) {
                node.targetPos = BlockPos.of(tag.getLong("TargetPos"));
            }
            node.targetName = tag.getString("TargetName");
            // Drops partial links, name included: a tag with TargetPos and TargetName but no
            // usable Dimension loads as a fully cleared node, so callers never see a half link.
            if (!node.isLinked()) {
                node.clear();
            }
            return node;
        }

        @Nullable
        public ResourceLocation getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(@Nullable ResourceLocation dimensionId) {
            this.dimensionId = dimensionId;
        }

        @Nullable
        public BlockPos getTargetPos() {
            return targetPos;
        }

        public void setTargetPos(@Nullable BlockPos targetPos) {
            this.targetPos = targetPos;
        }

        public String getTargetName() {
            return targetName;
        }

        public void setTargetName(String targetName) {
            this.targetName = targetName != null ? targetName : "";
        }
    }

    /**
     * These initial values are also what load keeps when a key is absent.
     */
    private Mode mode = Mode.FIGHTER;
    private boolean autoIfSeated = true;
    private boolean visorDeployed = false;
    /**
     * Kept within 0 to 100 by clampVignette in both the setter and load.
     */
    private int vignetteStrength = 5;
    /**
     * Kept within 1.0 to 3.0 by clampHudScale in both the setter and load.
     */
    private float hudScaleFactor = 1.0f;
    private boolean nightVisionEnabled = false;
    private NightVisionMode nightVisionMode = NightVisionMode.CLASSIC;
    /**
     * Never negative: the setter and load both floor it at zero.
     */
    private int helmetEnergyFE = 0;
    /**
     * Getters return these same objects, so callers edit links in place; the changes reach the
     * item only after the whole object is saved again.
     */
    private final LinkedNode fccLink = new LinkedNode();
    private final LinkedNode battleBridgeLink = new LinkedNode();
    private final LinkedNode statsDisplayLink = new LinkedNode();

    /**
     * Writes every field every time under the current key names only. A tag loaded with the older
     * VignetteEnabled or HudScalePercent keys is therefore rewritten in the new form on its next
     * save.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Mode", mode.name());
        tag.putBoolean("AutoIfSeated", autoIfSeated);
        tag.putBoolean("VisorDeployed", visorDeployed);
        tag.putInt("VignetteStrength", vignetteStrength);
        tag.putFloat("HudScaleFactor", hudScaleFactor);
        tag.putBoolean("NightVisionEnabled", nightVisionEnabled);
        tag.putString("NightVisionMode", nightVisionMode.name());
        tag.putInt("HelmetEnergyFE", helmetEnergyFE);
        tag.put("FccLink", fccLink.save());
        tag.put("BattleBridgeLink", battleBridgeLink.save());
        tag.put("StatsDisplayLink", statsDisplayLink.save());
        return tag;
    }

    public static PilotHelmetData load(CompoundTag tag) {
        PilotHelmetData data = new PilotHelmetData();
        if (tag == null || tag.isEmpty()) {
            return data;
        }
        // valueOf throws IllegalArgumentException for a name that matches no constant, and the
        // catch turns that into FIGHTER rather than failing the whole load.
        try {
            data.mode = Mode.valueOf(tag.getString("Mode"));
        } catch (IllegalArgumentException ignored) {
            data.mode = Mode.FIGHTER;
        }
        // An absent key means true, matching the field default; reading getBoolean alone would
        // turn an absent key into false.
        data.autoIfSeated = !tag.contains("AutoIfSeated") || tag.getBoolean("AutoIfSeated");
        // An absent key reads as false, which matches the default, so no contains check is needed
        // here.
        data.visorDeployed = tag.getBoolean("VisorDeployed");
        // The numeric key wins when present; otherwise the older boolean key maps true to 5 and
        // false to 0; with neither key the default 5 stays.
        if (tag.contains("VignetteStrength")) {
            data.vignetteStrength = clampVignette(tag.getInt("VignetteStrength"));
        } else if (tag.contains("VignetteEnabled")) {
            data.vignetteStrength = tag.getBoolean("VignetteEnabled") ? 5 : 0;
        }
        if (tag.contains("HudScaleFactor")) {
            data.hudScaleFactor = clampHudScale(tag.getFloat("HudScaleFactor"));
        } else if (tag.contains("HudScalePercent")) {
            // The older percent value is divided by 20 and then clamped: 40 gives 2.0, 100 gives
            // 5.0 and is clamped to 3.0, and 10 gives 0.5 and is clamped to 1.0.
            data.hudScaleFactor = clampHudScale(tag.getInt("HudScalePercent") / 20.0f);
        }
        if (tag.contains("NightVisionEnabled")) {
            data.nightVisionEnabled = tag.getBoolean("NightVisionEnabled");
        }
        // An absent key keeps the CLASSIC default; an unrecognized name is caught and also gives
        // CLASSIC.
        if (tag.contains("NightVisionMode")) {
            try {
                data.nightVisionMode = NightVisionMode.valueOf(tag.getString("NightVisionMode"));
            } catch (IllegalArgumentException ignored) {
                data.nightVisionMode = NightVisionMode.CLASSIC;
            }
        }
        if (tag.contains("HelmetEnergyFE")) {
            data.helmetEnergyFE = Math.max(0, tag.getInt("HelmetEnergyFE"));
        }
        // The link fields are final, so the loaded node's values are copied into them instead of
        // replacing them. An absent link key leaves that slot unlinked.
        if (tag.contains("FccLink")) {
            copyNode(data.fccLink, LinkedNode.load(tag.getCompound("FccLink")));
        }
        if (tag.contains("BattleBridgeLink")) {
            copyNode(data.battleBridgeLink, LinkedNode.load(tag.getCompound("BattleBridgeLink")));
        }
        if (tag.contains("StatsDisplayLink")) {
            copyNode(data.statsDisplayLink, LinkedNode.load(tag.getCompound("StatsDisplayLink")));
        }
        return data;
    }

    /**
     * Goes through the setters, so a null name from the source becomes an empty string in the
     * target.
     */
    private static void copyNode(LinkedNode target, LinkedNode source) {
        target.setDimensionId(source.getDimensionId());
        target.setTargetPos(source.getTargetPos());
        target.setTargetName(source.getTargetName());
    }

    public Mode getMode() { return mode; }
    /**
     * A null mode falls back to FIGHTER, so getMode never returns null.
     */
    public void setMode(Mode mode) { this.mode = mode != null ? mode : Mode.FIGHTER; }
    public boolean isAutoIfSeated() { return autoIfSeated; }
    public void setAutoIfSeated(boolean autoIfSeated) { this.autoIfSeated = autoIfSeated; }
    public boolean isVisorDeployed() { return visorDeployed; }
    public void setVisorDeployed(boolean visorDeployed) { this.visorDeployed = visorDeployed; }
    public int getVignetteStrength() { return vignetteStrength; }
    /**
     * Out-of-range values are clamped rather than rejected: 150 becomes 100 and -3 becomes 0.
     */
    public void setVignetteStrength(int vignetteStrength) { this.vignetteStrength = clampVignette(vignetteStrength); }
    public float getHudScaleFactor() { return hudScaleFactor; }
    public void setHudScaleFactor(float hudScaleFactor) { this.hudScaleFactor = clampHudScale(hudScaleFactor); }
    public LinkedNode getFccLink() { return fccLink; }
    public LinkedNode getBattleBridgeLink() { return battleBridgeLink; }
    public LinkedNode getStatsDisplayLink() { return statsDisplayLink; }
    public boolean isNightVisionEnabled() { return nightVisionEnabled; }
    public void setNightVisionEnabled(boolean nightVisionEnabled) { this.nightVisionEnabled = nightVisionEnabled; }
    public NightVisionMode getNightVisionMode() { return nightVisionMode; }
    /**
     * A null mode falls back to CLASSIC, so getNightVisionMode never returns null.
     */
    public void setNightVisionMode(NightVisionMode nightVisionMode) { this.nightVisionMode = nightVisionMode != null ? nightVisionMode : NightVisionMode.CLASSIC; }
    public int getHelmetEnergyFE() { return helmetEnergyFE; }
    public void setHelmetEnergyFE(int helmetEnergyFE) { this.helmetEnergyFE = Math.max(0, helmetEnergyFE); }

    private static int clampVignette(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * For example, 0.5 becomes 1.0 and 4.2 becomes 3.0.
     */
    private static float clampHudScale(float value) {
        return Math.max(1.0f, Math.min(3.0f, value));
    }
}
