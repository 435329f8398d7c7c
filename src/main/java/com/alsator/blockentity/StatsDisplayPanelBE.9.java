/*
 * Holds per-source snapshots for a panel block entity: LoadBalancerLink mirrors a load balancer's
 * state and MiniDisplayLink mirrors a mini display controller's state, each identified by a string
 * id and the source's block position. A caller passes the live source and the current game time to
 * updateFrom, which copies every tracked value and returns true if any stored value differed. That
 * result tells the caller whether anything moved since the last poll. save and load round-trip a
 * snapshot through a CompoundTag with fixed key names. load fills gaps left by absent keys or
 * unknown enum names with the same defaults the constructors use, so a partial tag still yields a
 * usable link.
 */
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.power.IFeConsumer;
import com.alsator.util.InstrumentSourceHelper;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {
    private StatsDisplaySettings settings;
    private String sourceType;

    /**
     * Read-only mirror of one load balancer's settings, modifiers, speeds, stress figures and
     * topology. Values change only through updateFrom or load, and callers read them through the
     * getters.
     */
    public static class LoadBalancerLink {
        private final String id;
        private final BlockPos sourcePos;

        /**
         * Not final because updateFrom swaps in a freshly loaded settings object whenever
         * sameSettings reports a difference.
         */
        private LoadBalancerSettings settings;
        private float currentModifierLeft;
        private float currentModifierRight;
        private float targetModifierLeft;
        private float targetModifierRight;
        private float transmittedSpeedLeft;
        private float transmittedSpeedRight;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private float leftStressSU;
        private float rightStressSU;
        private float baseStressSU;
        private float leftBudgetSU;
        private float rightBudgetSU;
        private boolean leftBranchAttached;
        private boolean rightBranchAttached;
        /**
         * Starts as NO_SOURCE and returns to NO_SOURCE whenever a loaded tag holds an unrecognized
         * or absent status name.
         */
        private LoadBalancerBE.TopologyStatus topologyStatus;
        /**
         * Game time passed to the most recent updateFrom, or the value restored by load. It stays
         * zero until either has run.
         */
        private long lastDataTick;

        /**
         * All numeric fields start at zero and the branch flags start false. Settings begin as a
         * default LoadBalancerSettings and topology as NO_SOURCE, so a link is readable before its
         * first update.
         */
        public LoadBalancerLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.settings = new LoadBalancerSettings();
            this.topologyStatus = LoadBalancerBE.TopologyStatus.NO_SOURCE;
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public LoadBalancerSettings getSettings() {
            return settings;
        }

        public float getCurrentModifierLeft() {
            return currentModifierLeft;
        }

        public float getCurrentModifierRight() {
            return currentModifierRight;
        }

        public float getTargetModifierLeft() {
            return targetModifierLeft;
        }

        public float getTargetModifierRight() {
            return targetModifierRight;
        }

        public float getTransmittedSpeedLeft() {
            return transmittedSpeedLeft;
        }

        public float getTransmittedSpeedRight() {
            return transmittedSpeedRight;
        }

        public boolean isNetworkRunning() {
            return networkRunning;
        }

        public float getStressPercent() {
            return stressPercent;
        }

        public float getStressSU() {
            return stressSU;
        }

        public float getCapacitySU() {
            return capacitySU;
        }

        public float getLeftStressSU() {
            return leftStressSU;
        }

        public float getRightStressSU() {
            return rightStressSU;
        }

        public float getBaseStressSU() {
            return baseStressSU;
        }

        public float getLeftBudgetSU() {
            return leftBudgetSU;
        }

        public float getRightBudgetSU() {
            return rightBudgetSU;
        }

        public boolean isLeftBranchAttached() {
            return leftBranchAttached;
        }

        public boolean isRightBranchAttached() {
            return rightBranchAttached;
        }

        public LoadBalancerBE.TopologyStatus getTopologyStatus() {
            return topologyStatus;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        /**
         * Compares each stored value with the source's current one and overwrites it on a
         * mismatch, setting changed for each. The return value is the OR of all these checks. For
         * example, with stored currentModifierLeft 0.5 and a source reporting 0.75, the field
         * becomes 0.75 and the method returns true even if nothing else moved.
         */
        public boolean updateFrom(LoadBalancerBE source, long gameTime) {
            boolean changed = false;
            // Settings are rebuilt from the source's saved tag rather than taking the source's
            // settings reference directly. The resulting candidate is then compared before it
            // replaces the stored one.
            LoadBalancerSettings nextSettings = LoadBalancerSettings.load(source.getSettings().save());

            // Only the properties checked in sameSettings decide whether the settings count as
            // changed. A settings property outside that list would not by itself replace the
            // stored settings or set changed.
            if (!sameSettings(settings, nextSettings)) {
                settings = nextSettings;
                changed = true;
            }
            // Float.compare treats NaN as equal to NaN, so a source that keeps reporting NaN does
            // not flag a change on every call. It also treats 0.0f and -0.0f as different, so a
            // sign flip on zero does count as a change.
            if (Float.compare(currentModifierLeft, source.getCurrentModifierLeft()) != 0) {
                currentModifierLeft = source.getCurrentModifierLeft();
                changed = true;
            }
            if (Float.compare(currentModifierRight, source.getCurrentModifierRight()) != 0) {
                currentModifierRight = source.getCurrentModifierRight();
                changed = true;
            }
            if (Float.compare(targetModifierLeft, source.getTargetModifierLeft()) != 0) {
                targetModifierLeft = source.getTargetModifierLeft();
                changed = true;
            }
            if (Float.compare(targetModifierRight, source.getTargetModifierRight()) != 0) {
                targetModifierRight = source.getTargetModifierRight();
                changed = true;
            }
            if (Float.compare(transmittedSpeedLeft, source.getTransmittedSpeedLeft()) != 0) {
                transmittedSpeedLeft = source.getTransmittedSpeedLeft();
                changed = true;
            }
            if (Float.compare(transmittedSpeedRight, source.getTransmittedSpeedRight()) != 0) {
                transmittedSpeedRight = source.getTransmittedSpeedRight();
                changed = true;
            }
            if (networkRunning != source.isNetworkRunning()) {
                networkRunning = source.isNetworkRunning();
                changed = true;
            }
            // The source values read here come from its getLast getters, so the snapshot carries
            // whatever the source last recorded, not a fresh measurement.
            if (Float.compare(stressPercent, source.getLastStressPercent()) != 0) {
                stressPercent = source.getLastStressPercent();
                changed = true;
            }
            if (Float.compare(stressSU, source.getLastStressSU()) != 0) {
                stressSU = source.getLastStressSU();
                changed = true;
            }
            if (Float.compare(capacitySU, source.getLastCapacitySU()) != 0) {
                capacitySU = source.getLastCapacitySU();
                changed = true;
            }
            if (Float.compare(leftStressSU, source.getLastLeftStressSU()) != 0) {
                leftStressSU = source.getLastLeftStressSU();
                changed = true;
            }
            if (Float.compare(rightStressSU, source.getLastRightStressSU()) != 0) {
                rightStressSU = source.getLastRightStressSU();
                changed = true;
            }
            if (Float.compare(baseStressSU, source.getLastBaseStressSU()) != 0) {
                baseStressSU = source.getLastBaseStressSU();
                changed = true;
            }
            if (Float.compare(leftBudgetSU, source.getLastLeftBudgetSU()) != 0) {
                leftBudgetSU = source.getLastLeftBudgetSU();
                changed = true;
            }
            if (Float.compare(rightBudgetSU, source.getLastRightBudgetSU()) != 0) {
                rightBudgetSU = source.getLastRightBudgetSU();
                changed = true;
            }
            if (leftBranchAttached != source.isLeftBranchAttached()) {
                leftBranchAttached = source.isLeftBranchAttached();
                changed = true;
            }
            if (rightBranchAttached != source.isRightBranchAttached()) {
                rightBranchAttached = source.isRightBranchAttached();
                changed = true;
            }
            // Enum constants are singletons, so reference comparison is enough to detect a status
            // change.
            if (topologyStatus != source.getTopologyStatus()) {
                topologyStatus = source.getTopologyStatus();
                changed = true;
            }
            // This check makes any call with a new game time return true even when all data is
            // unchanged. For example, calls at tick 100, again at tick 100 and then at tick 101
            // with identical data return true, false and true.
            if (lastDataTick != gameTime) {
                lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * Writes every field under a fixed key, and load reads the same names back. The position
         * is packed with BlockPos.asLong, settings go in as a nested compound, and topology is
         * stored by enum name. Renaming a key here without changing load would make the value read
         * back as its default.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putFloat("CurrentModifierLeft", currentModifierLeft);
            tag.putFloat("CurrentModifierRight", currentModifierRight);
            tag.putFloat("TargetModifierLeft", targetModifierLeft);
            tag.putFloat("TargetModifierRight", targetModifierRight);
            tag.putFloat("TransmittedSpeedLeft", transmittedSpeedLeft);
            tag.putFloat("TransmittedSpeedRight", transmittedSpeedRight);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putFloat("LeftStressSU", leftStressSU);
            tag.putFloat("RightStressSU", rightStressSU);
            tag.putFloat("BaseStressSU", baseStressSU);
            tag.putFloat("LeftBudgetSU", leftBudgetSU);
            tag.putFloat("RightBudgetSU", rightBudgetSU);
            tag.putBoolean("LeftBranchAttached", leftBranchAttached);
            tag.putBoolean("RightBranchAttached", rightBranchAttached);
            tag.putString("TopologyStatus", topologyStatus.name());
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Rebuilds a link from a tag written by save. Absent float, boolean and long keys read
         * back through CompoundTag's getters as zero or false, which match the constructor
         * defaults.
         */
        public static LoadBalancerLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            // A tag without an Id still gets an id, produced by createLoadBalancerLinkId from the
            // stored position.
            String id = tag.contains("Id") ? tag.getString("Id") : createLoadBalancerLinkId(pos);
            LoadBalancerLink link = new LoadBalancerLink(id, pos);
            // When Settings is absent, the default LoadBalancerSettings created by the constructor
            // stays in place.
            if (tag.contains("Settings")) {
                link.settings = LoadBalancerSettings.load(tag.getCompound("Settings"));
            }
            link.currentModifierLeft = tag.getFloat("CurrentModifierLeft");
            link.currentModifierRight = tag.getFloat("CurrentModifierRight");
            link.targetModifierLeft = tag.getFloat("TargetModifierLeft");
            link.targetModifierRight = tag.getFloat("TargetModifierRight");
            link.transmittedSpeedLeft = tag.getFloat("TransmittedSpeedLeft");
            link.transmittedSpeedRight = tag.getFloat("TransmittedSpeedRight");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.leftStressSU = tag.getFloat("LeftStressSU");
            link.rightStressSU = tag.getFloat("RightStressSU");
            link.baseStressSU = tag.getFloat("BaseStressSU");
            link.leftBudgetSU = tag.getFloat("LeftBudgetSU");
            link.rightBudgetSU = tag.getFloat("RightBudgetSU");
            link.leftBranchAttached = tag.getBoolean("LeftBranchAttached");
            link.rightBranchAttached = tag.getBoolean("RightBranchAttached");
            // valueOf throws IllegalArgumentException for a missing or unrecognized name. The
            // catch turns that into NO_SOURCE instead of failing the whole load.
            try {
                link.topologyStatus = LoadBalancerBE.TopologyStatus.valueOf(tag.getString("TopologyStatus"));
            } catch (IllegalArgumentException ignored) {
                link.topologyStatus = LoadBalancerBE.TopologyStatus.NO_SOURCE;
            }
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Field-by-field equality across the eight listed properties. Enums are compared by
         * identity, floats through Float.compare with the same NaN and signed-zero behaviour as
         * updateFrom, and the enabled flag by ==.
         */
        private static boolean sameSettings(LoadBalancerSettings left, LoadBalancerSettings right) {
            return left.getLimitMode() == right.getLimitMode()
                && Float.compare(left.getLowerBound(), right.getLowerBound()) == 0
                && Float.compare(left.getUpperBound(), right.getUpperBound()) == 0
                && Float.compare(left.getMinimumRPM(), right.getMinimumRPM()) == 0
                && Float.compare(left.getMaximumRPM(), right.getMaximumRPM()) == 0
                && Float.compare(left.getLeftSharePct(), right.getLeftSharePct()) == 0
                && left.getSharingMode() == right.getSharingMode()
                && left.isEnabled() == right.isEnabled();
        }
    }

    /**
     * Read-only mirror of one mini display controller's state: settings, display state, source
     * kind and type, storage, fluid and stress readings, up to two labelled detail rows, and
     * display width.
     */
    public static class MiniDisplayLink {
        private final String id;
        private final BlockPos sourcePos;

        private MiniDisplaySettings settings;
        /**
         * Starts as NO_SOURCE and falls back to NO_SOURCE on load when the stored name is missing
         * or unknown.
         */
        private MiniDisplayBE.DisplayState displayState;
        /**
         * Like displayState, starts as NO_SOURCE and falls back to it on load.
         */
        private InstrumentSourceHelper.SourceKind sourceKind;
        private String sourceType;
        private float fillPercent;
        private float totalItems;
        private float fluidAmount;
        private float fluidCapacity;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private float rpm;
        /**
         * Each detail row is a presence flag plus a label and a value. The label and value are
         * copied even when the flag is false, so the flag is the only reliable indicator of
         * whether a row exists.
         */
        private boolean firstDetailPresent;
        private String firstDetailLabel;
        private float firstDetailValue;
        private boolean secondDetailPresent;
        private String secondDetailLabel;
        private float secondDetailValue;
        /**
         * Number of blocks the display spans as reported by the controller. It starts at 1, and
         * load never lets it drop below 1.
         */
        private int displayWidth;
        private long lastDataTick;

        /**
         * Strings start empty rather than null and displayWidth starts at 1. That gives a
         * never-updated link the same state that load produces from an empty tag.
         */
        public MiniDisplayLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
            this.settings = new MiniDisplaySettings();
            this.displayState = MiniDisplayBE.DisplayState.NO_SOURCE;
            this.sourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
            this.sourceType = "";
            this.firstDetailLabel = "";
            this.secondDetailLabel = "";
            this.displayWidth = 1;
        }

        public String getId() {
            return id;
        }

        public BlockPos getSourcePos() {
            return sourcePos;
        }

        public MiniDisplaySettings getSettings() {
            return settings;
        }

        public MiniDisplayBE.DisplayState getDisplayState() {
            return displayState;
        }

        public InstrumentSourceHelper.SourceKind getSourceKind() {
            return sourceKind;
        }

        public String getSourceType() {
            return sourceType;
        }

        public float getFillPercent() {
            return fillPercent;
        }

        public float getTotalItems() {
            return totalItems;
        }

        public float getFluidAmount() {
            return fluidAmount;
        }

        public float getFluidCapacity() {
            return fluidCapacity;
        }

        public float getStressPercent() {
            return stressPercent;
        }

        public float getStressSU() {
            return stressSU;
        }

        public float getCapacitySU() {
            return capacitySU;
        }

        public float getRpm() {
            return rpm;
        }

        public boolean hasFirstDetailRow() {
            return firstDetailPresent;
        }

        public String getFirstDetailLabel() {
            return firstDetailLabel;
        }

        public float getFirstDetailValue() {
            return firstDetailValue;
        }

        public boolean hasSecondDetailRow() {
            return secondDetailPresent;
        }

        public String getSecondDetailLabel() {
            return secondDetailLabel;
        }

        public float getSecondDetailValue() {
            return secondDetailValue;
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public long getLastDataTick() {
            return lastDataTick;
        }

        /**
         * Every value is read from the block returned by getControllerBE, not from the source
         * passed in, so the snapshot always reflects the controller. Change detection and the
         * return value follow the same per-field rule as LoadBalancerLink.updateFrom, including
         * the game-time check at the end.
         */
        public boolean updateFrom(MiniDisplayBE source, long gameTime, HolderLookup.Provider registries) {
            MiniDisplayBE controller = source.getControllerBE();
            boolean changed = false;
            // Settings are rebuilt through save and load with registries. The settings
            // serialization needs them for its item filters. The copy is then compared field by
            // field before it replaces the stored settings.
            MiniDisplaySettings nextSettings = MiniDisplaySettings.load(controller.getSettings().save(registries), registries);

            if (!sameSettings(settings, nextSettings)) {
                settings = nextSettings;
                changed = true;
            }
            if (displayState != controller.getDisplayState()) {
                displayState = controller.getDisplayState();
                changed = true;
            }
            if (sourceKind != controller.getActiveSourceKind()) {
                sourceKind = controller.getActiveSourceKind();
                changed = true;
            }
            // Objects.equals is used for the strings so that a null from the controller compares
            // without throwing. A null still replaces an empty stored value and counts as a
            // change.
            if (!Objects.equals(sourceType, controller.getActiveSourceType())) {
                sourceType = controller.getActiveSourceType();
                changed = true;
            }
            if (Float.compare(fillPercent, controller.getActiveFillPercent()) != 0) {
                fillPercent = controller.getActiveFillPercent();
                changed = true;
            }
            if (Float.compare(totalItems, controller.getActiveTotalItems()) != 0) {
                totalItems = controller.getActiveTotalItems();
                changed = true;
            }
            if (Float.compare(fluidAmount, controller.getActiveFluidAmount()) != 0) {
                fluidAmount = controller.getActiveFluidAmount();
                changed = true;
            }
            if (Float.compare(fluidCapacity, controller.getActiveFluidCapacity()) != 0) {
                fluidCapacity = controller.getActiveFluidCapacity();
                changed = true;
            }
            if (Float.compare(stressPercent, controller.getActiveStressPercent()) != 0) {
                stressPercent = controller.getActiveStressPercent();
                changed = true;
            }
            // The stored field names differ from the controller getters. stressSU takes
            // getActiveStressUsed and capacitySU takes getActiveStressCapacity, and save writes
            // them as StressSU and CapacitySU.
            if (Float.compare(stressSU, controller.getActiveStressUsed()) != 0) {
                stressSU = controller.getActiveStressUsed();
                changed = true;
            }
            if (Float.compare(capacitySU, controller.getActiveStressCapacity()) != 0) {
                capacitySU = controller.getActiveStressCapacity();
                changed = true;
            }
            if (Float.compare(rpm, controller.getActiveRpm()) != 0) {
                rpm = controller.getActiveRpm();
                changed = true;
            }
            // The presence flag, label and value of each row are checked independently. A row that
            // disappears sets changed even if its old label and value remain.
            if (firstDetailPresent != controller.hasFirstDetailRow()) {
                firstDetailPresent = controller.hasFirstDetailRow();
                changed = true;
            }
            if (!Objects.equals(firstDetailLabel, controller.getFirstDetailLabel())) {
                firstDetailLabel = controller.getFirstDetailLabel();
                changed = true;
            }
            if (Float.compare(firstDetailValue, controller.getFirstDetailValue()) != 0) {
                firstDetailValue = controller.getFirstDetailValue();
                changed = true;
            }
            if (secondDetailPresent != controller.hasSecondDetailRow()) {
                secondDetailPresent = controller.hasSecondDetailRow();
                changed = true;
            }
            if (!Objects.equals(secondDetailLabel, controller.getSecondDetailLabel())) {
                secondDetailLabel = controller.getSecondDetailLabel();
                changed = true;
            }
            if (Float.compare(secondDetailValue, controller.getSecondDetailValue()) != 0) {
                secondDetailValue = controller.getSecondDetailValue();
                changed = true;
            }
            // Width is copied here without clamping. The minimum of 1 is applied only when reading
            // from a tag.
            if (displayWidth != controller.getDisplayWidth()) {
                displayWidth = controller.getDisplayWidth();
                changed = true;
            }
            if (lastDataTick != gameTime) {
                lastDataTick = gameTime;
                changed = true;
            }
            return changed;
        }

        /**
         * Mirrors LoadBalancerLink.save but needs registries, because the settings serialization
         * takes them. Enum fields are stored by name, and rpm uses the key RPM.
         */
        public CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save(registries));
            tag.putString("DisplayState", displayState.name());
            tag.putString("SourceKind", sourceKind.name());
            tag.putString("SourceType", sourceType);
            tag.putFloat("FillPercent", fillPercent);
            tag.putFloat("TotalItems", totalItems);
            tag.putFloat("FluidAmount", fluidAmount);
            tag.putFloat("FluidCapacity", fluidCapacity);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putFloat("RPM", rpm);
            tag.putBoolean("FirstDetailPresent", firstDetailPresent);
            tag.putString("FirstDetailLabel", firstDetailLabel);
            tag.putFloat("FirstDetailValue", firstDetailValue);
            tag.putBoolean("SecondDetailPresent", secondDetailPresent);
            tag.putString("SecondDetailLabel", secondDetailLabel);
            tag.putFloat("SecondDetailValue", secondDetailValue);
            tag.putInt("DisplayWidth", displayWidth);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * Rebuilds a link from a tag written by save. Missing numeric, boolean and string keys
         * fall back to CompoundTag defaults, and a missing Id is derived from the position through
         * createMiniDisplayLinkId.
         */
        public static MiniDisplayLink load(CompoundTag tag, HolderLookup.Provider registries) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String id = tag.contains("Id") ? tag.getString("Id") : createMiniDisplayLinkId(pos);
            MiniDisplayLink link = new MiniDisplayLink(id, pos);
            // Without a Settings key, the default MiniDisplaySettings from the constructor stays
            // in place.
            if (tag.contains("Settings")) {
                link.settings = MiniDisplaySettings.load(tag.getCompound("Settings"), registries);
            }
            // Two separate try blocks keep an invalid display state from also resetting a valid
            // source kind, and the reverse.
            try {
                link.displayState = MiniDisplayBE.DisplayState.valueOf(tag.getString("DisplayState"));
            } catch (IllegalArgumentException ignored) {
                link.displayState = MiniDisplayBE.DisplayState.NO_SOURCE;
            }
            try {
                link.sourceKind = InstrumentSourceHelper.SourceKind.valueOf(tag.getString("SourceKind"));
            } catch (IllegalArgumentException ignored) {
                link.sourceKind = InstrumentSourceHelper.SourceKind.NO_SOURCE;
            }
            link.sourceType = tag.getString("SourceType");
            link.fillPercent = tag.getFloat("FillPercent");
            link.totalItems = tag.getFloat("TotalItems");
            link.fluidAmount = tag.getFloat("FluidAmount");
            link.fluidCapacity = tag.getFloat("FluidCapacity");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.rpm = tag.getFloat("RPM");
            link.firstDetailPresent = tag.getBoolean("FirstDetailPresent");
            link.firstDetailLabel = tag.getString("FirstDetailLabel");
            link.firstDetailValue = tag.getFloat("FirstDetailValue");
            link.secondDetailPresent = tag.getBoolean("SecondDetailPresent");
            link.secondDetailLabel = tag.getString("SecondDetailLabel");
            link.secondDetailValue = tag.getFloat("SecondDetailValue");
            // Clamps the width to at least 1. An absent key reads as 0 and becomes 1, a stored -3
            // also becomes 1, and a stored 4 stays 4.
            link.displayWidth = Math.max(1, tag.getInt("DisplayWidth"));
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Settings count as equal when both enums, the accent colour and the two flags match and
         * both filter stacks satisfy ItemStack.matches. That check requires the same item, count
         * and component data.
         */
        private static boolean sameSettings(MiniDisplaySettings left, MiniDisplaySettings right) {
            return left.getSourceMode() == right.getSourceMode()
                && left.getStorageDetailMode() == right.getStorageDetailMode()
                && left.getAccentColor() == right.getAccentColor()
                && left.isLit() == right.isLit()
                && left.isShowLabels() == right.isShowLabels()
                && ItemStack.matches(left.getFilterA(), right.getFilterA())
                && ItemStack.matches(left.getFilterB(), right.getFilterB());
        }
    }

}
