/*
 * Holds the display panel's settings and defines four nested value types that the panel keeps and
 * persists. DataChannel pairs a label with a time-series sample store and an inclusive alert
 * threshold. SafetyClutchLink, KineticFlywheelLink and AutoTransmissionClutchLink each cache a
 * snapshot of a source block entity at a fixed position. Each link follows one cycle: updateFrom
 * copies the source's current values and returns whether anything differed, save writes the
 * snapshot to a CompoundTag, and load rebuilds it. Every link and channel owns its own settings
 * instance, so the snapshot does not change when the source's objects change.
 */
package com.alsator.blockentity;
import com.alsator.antenna.RangeAttachment;
import com.alsator.data.TimeSeriesStore;
import com.alsator.display.StatsDisplaySettings;
import com.alsator.power.IFeConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entity for the Stats Display Panel.
 */
public class StatsDisplayPanelBE extends BlockEntity implements IAutoDataReceiver, RangeAttachment, IFeConsumer {

    /**
     * No initializer here, so this stays null until something assigns it.
     */
    private StatsDisplaySettings settings;

    /**
     * A data channel with its own label, sample history and alert settings.
     */
    public static class DataChannel {
        /**
         * Final, and the only identity a channel has; it is written under "Id" and passed back
         * into the constructor by load.
         */
        private final String id;
        private String label;
        /**
         * Not final because load and ofStore replace the store that the constructor created.
         */
        private TimeSeriesStore store;
        /**
         * Starts empty and is only ever set by load; save and savePreview both write it back
         * unchanged.
         */
        private String lastText = "";
        private float alertThreshold = 0.0F; // Alert threshold for numeric data
        private boolean alertAbove = true; // true = alert when above, false = alert when below
        private boolean alertEnabled = false; // Whether alerts are enabled for this channel

        /**
         * Always builds a fresh store with TimeSeriesStore.forPanel(), even when load or ofStore
         * is about to replace it.
         */
        public DataChannel(String id, String label) {
            this.id = id;
            this.label = label;
            this.store = TimeSeriesStore.forPanel();
        }

        public String getId() { return id; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public TimeSeriesStore getStore() { return store; }
        public String getLastText() { return lastText; }
        public float getAlertThreshold() { return alertThreshold; }
        public void setAlertThreshold(float threshold) { this.alertThreshold = threshold; }
        public boolean isAlertAbove() { return alertAbove; }
        public void setAlertAbove(boolean above) { this.alertAbove = above; }
        public boolean isAlertEnabled() { return alertEnabled; }
        public void setAlertEnabled(boolean enabled) { this.alertEnabled = enabled; }

        /**
         * Returns false when alerts are off or the store is empty, so getLatestValue is only read
         * when at least one sample exists. Both comparisons include the threshold. For example,
         * with a threshold of 50 and alertAbove true, a latest value of 50 triggers and 49.9 does
         * not. With alertAbove false, 50 triggers and 50.1 does not. The result is computed on
         * each call and is not stored.
         */
        public boolean isAlertTriggered() {
            if (!alertEnabled || store.getSampleCount() == 0) return false;
            float current = store.getLatestValue();
            return alertAbove ? current >= alertThreshold : current <= alertThreshold;
        }

        /**
         * Writes the whole store through store.save(), so the tag grows with the channel's sample
         * history.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.save());
            tag.putString("LastText", lastText);
            tag.putFloat("AlertThreshold", alertThreshold);
            tag.putBoolean("AlertAbove", alertAbove);
            tag.putBoolean("AlertEnabled", alertEnabled);
            return tag;
        }

        /**
         * Uses the same keys as save, but the store part comes from store.savePreview(maxSamples),
         * so load accepts either form. The shortened store is whatever the preview method keeps,
         * and it then becomes the loaded channel's whole history.
         */
        public CompoundTag savePreview(int maxSamples) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putString("Label", label);
            tag.put("Store", store.savePreview(maxSamples));
            tag.putString("LastText", lastText);
            tag.putFloat("AlertThreshold", alertThreshold);
            tag.putBoolean("AlertAbove", alertAbove);
            tag.putBoolean("AlertEnabled", alertEnabled);
            return tag;
        }

        /**
         * Id, Label and LastText are read without a contains check, so absent keys give
         * CompoundTag's default empty string. The store is only replaced when "Store" is present;
         * otherwise the fresh forPanel store from the constructor stays. Alert fields missing from
         * older tags keep the constructor defaults: threshold 0, alert above, alerts disabled.
         */
        public static DataChannel load(CompoundTag tag) {
            String id = tag.getString("Id");
            String label = tag.getString("Label");
            DataChannel channel = new DataChannel(id, label);
            if (tag.contains("Store")) {
                channel.store = TimeSeriesStore.load(tag.getCompound("Store"));
            }
            channel.lastText = tag.getString("LastText");
            if (tag.contains("AlertThreshold")) channel.alertThreshold = tag.getFloat("AlertThreshold");
            if (tag.contains("AlertAbove")) channel.alertAbove = tag.getBoolean("AlertAbove");
            if (tag.contains("AlertEnabled")) channel.alertEnabled = tag.getBoolean("AlertEnabled");
            return channel;
        }

        /**
         * The given store is assigned directly, so the channel and the caller share one instance
         * and later writes through either are seen by both. The forPanel store built by the
         * constructor is discarded.
         */
        public static DataChannel ofStore(String id, String label, TimeSeriesStore store) {
            DataChannel ch = new DataChannel(id, label);
            ch.store = store;
            return ch;
        }
    }

    /**
     * Snapshot of a safety clutch's settings, trip state and stress readings, tied to the clutch's
     * block position.
     */
    public static class SafetyClutchLink {
        private final String id;
        private final BlockPos sourcePos;
        /**
         * Starts as a default instance, and load only replaces it when a "Settings" tag exists, so
         * save never reaches settings.save() on null.
         */
        private SafetyClutchSettings settings = new SafetyClutchSettings();
        private boolean tripped;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private long lastDataTick;

        public SafetyClutchLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public SafetyClutchSettings getSettings() { return settings; }
        public boolean isTripped() { return tripped; }
        public boolean isNetworkRunning() { return networkRunning; }
        public float getStressPercent() { return stressPercent; }
        public float getStressSU() { return stressSU; }
        public float getCapacitySU() { return capacitySU; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Settings are cloned through a save/load round trip, so this link never holds the
         * source's own settings object, and edits at the source show up through sameSettings. Each
         * reading is compared and copied one by one. Float.compare treats NaN as equal to NaN and
         * 0.0 as different from -0.0. Because lastDataTick is set last, any call with a new tick
         * returns true even if nothing else moved. Only a second call in the same tick with
         * unchanged data returns false.
         */
        public boolean updateFrom(SafetyClutchBE sourceBe, long tick) {
            boolean changed = false;
            SafetyClutchSettings newSettings = SafetyClutchSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (this.tripped != sourceBe.isTripped()) { this.tripped = sourceBe.isTripped(); changed = true; }
            if (this.networkRunning != sourceBe.isNetworkRunning()) { this.networkRunning = sourceBe.isNetworkRunning(); changed = true; }
            if (Float.compare(this.stressPercent, sourceBe.getLastStressPercent()) != 0) { this.stressPercent = sourceBe.getLastStressPercent(); changed = true; }
            if (Float.compare(this.stressSU, sourceBe.getLastStressSU()) != 0) { this.stressSU = sourceBe.getLastStressSU(); changed = true; }
            if (Float.compare(this.capacitySU, sourceBe.getLastCapacitySU()) != 0) { this.capacitySU = sourceBe.getLastCapacitySU(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            // The position is packed into one long with asLong, and load reverses it with
            // BlockPos.of.
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putBoolean("Tripped", tripped);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * An id is built from the position with createSafetyClutchLinkId when the tag has no "Id".
         * Numeric and boolean keys that are absent read as 0 or false, so a bare tag gives an
         * untripped, stopped link with zero stress.
         */
        public static SafetyClutchLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createSafetyClutchLinkId(pos);
            SafetyClutchLink link = new SafetyClutchLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = SafetyClutchSettings.load(tag.getCompound("Settings"));
            link.tripped = tag.getBoolean("Tripped");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Only threshold, hysteresis, mode and the enabled flag are compared. A difference in any
         * other SafetyClutchSettings field is not seen as a change by updateFrom and is not
         * copied.
         */
        private static boolean sameSettings(SafetyClutchSettings a, SafetyClutchSettings b) {
            return Float.compare(a.getThreshold(), b.getThreshold()) == 0
                    && Float.compare(a.getHysteresis(), b.getHysteresis()) == 0
                    && a.getMode() == b.getMode()
                    && a.isEnabled() == b.isEnabled();
        }
    }

    /**
     * Snapshot of a kinetic flywheel's mode, charge, speed, output and status flags, tied to the
     * flywheel's block position.
     */
    public static class KineticFlywheelLink {
        private final String id;
        private final BlockPos sourcePos;
        private KineticFlywheelSettings settings = new KineticFlywheelSettings();
        private int modeIndex;
        private float chargePercent;
        private float storedRpm;
        private float outputSU;
        private float sustainSeconds;
        private int tier;
        private int flywheelCount;
        private boolean halted;
        private boolean parked;
        private boolean depleted;
        private boolean lowReserve;
        private long lastDataTick;

        public KineticFlywheelLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public KineticFlywheelSettings getSettings() { return settings; }
        public int getModeIndex() { return modeIndex; }
        public float getChargePercent() { return chargePercent; }
        public float getStoredRpm() { return storedRpm; }
        public float getOutputSU() { return outputSU; }
        public float getSustainSeconds() { return sustainSeconds; }
        public int getTier() { return tier; }
        public int getFlywheelCount() { return flywheelCount; }
        public boolean isHalted() { return halted; }
        public boolean isParked() { return parked; }
        public boolean isDepleted() { return depleted; }
        public boolean isLowReserve() { return lowReserve; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Follows the same copy-and-compare pattern as SafetyClutchLink.updateFrom, with settings
         * cloned by a save/load round trip. outputSU is fed from getOutputStress and halted from
         * isOverstressHalted, so these field names differ from the source accessors. A new tick
         * value alone is enough to make this return true.
         */
        public boolean updateFrom(KineticFlywheelBE sourceBe, long tick) {
            boolean changed = false;
            KineticFlywheelSettings newSettings = KineticFlywheelSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (this.modeIndex != sourceBe.getModeIndex()) { this.modeIndex = sourceBe.getModeIndex(); changed = true; }
            if (Float.compare(this.chargePercent, sourceBe.getChargePercent()) != 0) { this.chargePercent = sourceBe.getChargePercent(); changed = true; }
            if (Float.compare(this.storedRpm, sourceBe.getStoredRpm()) != 0) { this.storedRpm = sourceBe.getStoredRpm(); changed = true; }
            if (Float.compare(this.outputSU, sourceBe.getOutputStress()) != 0) { this.outputSU = sourceBe.getOutputStress(); changed = true; }
            if (Float.compare(this.sustainSeconds, sourceBe.getEstimatedSustainSeconds()) != 0) { this.sustainSeconds = sourceBe.getEstimatedSustainSeconds(); changed = true; }
            if (this.tier != sourceBe.getTier()) { this.tier = sourceBe.getTier(); changed = true; }
            if (this.flywheelCount != sourceBe.getFlywheelCount()) { this.flywheelCount = sourceBe.getFlywheelCount(); changed = true; }
            if (this.halted != sourceBe.isOverstressHalted()) { this.halted = sourceBe.isOverstressHalted(); changed = true; }
            if (this.parked != sourceBe.isParked()) { this.parked = sourceBe.isParked(); changed = true; }
            if (this.depleted != sourceBe.isDepleted()) { this.depleted = sourceBe.isDepleted(); changed = true; }
            if (this.lowReserve != sourceBe.isLowReserve()) { this.lowReserve = sourceBe.isLowReserve(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            // modeIndex is stored as a raw int, and load restores it without any range check.
            tag.putInt("ModeIndex", modeIndex);
            tag.putFloat("ChargePercent", chargePercent);
            tag.putFloat("StoredRpm", storedRpm);
            tag.putFloat("OutputSU", outputSU);
            tag.putFloat("SustainSeconds", sustainSeconds);
            tag.putInt("Tier", tier);
            tag.putInt("FlywheelCount", flywheelCount);
            tag.putBoolean("Halted", halted);
            tag.putBoolean("Parked", parked);
            tag.putBoolean("Depleted", depleted);
            tag.putBoolean("LowReserve", lowReserve);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        /**
         * A tag without "Id" gets an id from createKineticFlywheelLinkId(pos). Missing keys fall
         * back to 0, 0.0 or false, and missing settings keep the default KineticFlywheelSettings.
         */
        public static KineticFlywheelLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createKineticFlywheelLinkId(pos);
            KineticFlywheelLink link = new KineticFlywheelLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = KineticFlywheelSettings.load(tag.getCompound("Settings"));
            link.modeIndex = tag.getInt("ModeIndex");
            link.chargePercent = tag.getFloat("ChargePercent");
            link.storedRpm = tag.getFloat("StoredRpm");
            link.outputSU = tag.getFloat("OutputSU");
            link.sustainSeconds = tag.getFloat("SustainSeconds");
            link.tier = tag.getInt("Tier");
            link.flywheelCount = tag.getInt("FlywheelCount");
            link.halted = tag.getBoolean("Halted");
            link.parked = tag.getBoolean("Parked");
            link.depleted = tag.getBoolean("Depleted");
            link.lowReserve = tag.getBoolean("LowReserve");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Only the discharge-armed flag and the low-reserve percentage are compared, so other
         * KineticFlywheelSettings fields never count as changed by themselves.
         */
        private static boolean sameSettings(KineticFlywheelSettings a, KineticFlywheelSettings b) {
            return a.isDischargeArmed() == b.isDischargeArmed()
                    && Float.compare(a.getLowReservePct(), b.getLowReservePct()) == 0;
        }
    }

    /**
     * Snapshot of an automatic transmission clutch's speed modifiers, alarm state, transmitted
     * speed and network stress, tied to its block position.
     */
    public static class AutoTransmissionClutchLink {
        private final String id;
        private final BlockPos sourcePos;
        private AutoTransmissionClutchSettings settings = new AutoTransmissionClutchSettings();
        private float currentModifier;
        private float targetModifier;
        /**
         * Starts at NORMAL, and load also falls back to NORMAL when the saved name can't be read,
         * so this field is never null.
         */
        private AutoTransmissionClutchBE.AlarmState alarmState = AutoTransmissionClutchBE.AlarmState.NORMAL;
        private float transmittedSpeed;
        private boolean networkRunning;
        private float stressPercent;
        private float stressSU;
        private float capacitySU;
        private long lastDataTick;

        public AutoTransmissionClutchLink(String id, BlockPos sourcePos) {
            this.id = id;
            this.sourcePos = sourcePos;
        }

        public String getId() { return id; }
        public BlockPos getSourcePos() { return sourcePos; }
        public AutoTransmissionClutchSettings getSettings() { return settings; }
        public float getCurrentModifier() { return currentModifier; }
        public float getTargetModifier() { return targetModifier; }
        public AutoTransmissionClutchBE.AlarmState getAlarmState() { return alarmState; }
        public float getTransmittedSpeed() { return transmittedSpeed; }
        public boolean isNetworkRunning() { return networkRunning; }
        public float getStressPercent() { return stressPercent; }
        public float getStressSU() { return stressSU; }
        public float getCapacitySU() { return capacitySU; }
        public long getLastDataTick() { return lastDataTick; }

        /**
         * Uses the same pattern as the other links: settings are cloned via save/load and each
         * reading is compared and copied. alarmState is compared by identity, which works for enum
         * constants. The tick update at the end makes any call with a new tick report a change.
         */
        public boolean updateFrom(AutoTransmissionClutchBE sourceBe, long tick) {
            boolean changed = false;
            AutoTransmissionClutchSettings newSettings = AutoTransmissionClutchSettings.load(sourceBe.getSettings().save());
            if (!sameSettings(this.settings, newSettings)) {
                this.settings = newSettings;
                changed = true;
            }
            if (Float.compare(this.currentModifier, sourceBe.getCurrentModifier()) != 0) {
                this.currentModifier = sourceBe.getCurrentModifier();
                changed = true;
            }
            if (Float.compare(this.targetModifier, sourceBe.getTargetModifier()) != 0) {
                this.targetModifier = sourceBe.getTargetModifier();
                changed = true;
            }
            if (this.alarmState != sourceBe.getAlarmState()) {
                this.alarmState = sourceBe.getAlarmState();
                changed = true;
            }
            if (Float.compare(this.transmittedSpeed, sourceBe.getTransmittedSpeed()) != 0) {
                this.transmittedSpeed = sourceBe.getTransmittedSpeed();
                changed = true;
            }
            if (this.networkRunning != sourceBe.isNetworkRunning()) { this.networkRunning = sourceBe.isNetworkRunning(); changed = true; }
            if (Float.compare(this.stressPercent, sourceBe.getLastStressPercent()) != 0) { this.stressPercent = sourceBe.getLastStressPercent(); changed = true; }
            if (Float.compare(this.stressSU, sourceBe.getLastStressSU()) != 0) { this.stressSU = sourceBe.getLastStressSU(); changed = true; }
            if (Float.compare(this.capacitySU, sourceBe.getLastCapacitySU()) != 0) { this.capacitySU = sourceBe.getLastCapacitySU(); changed = true; }
            if (this.lastDataTick != tick) { this.lastDataTick = tick; changed = true; }
            return changed;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id);
            tag.putLong("Pos", sourcePos.asLong());
            tag.put("Settings", settings.save());
            tag.putFloat("CurrentModifier", currentModifier);
            tag.putFloat("TargetModifier", targetModifier);
            // Stored by constant name, so the saved form depends on the names of the AlarmState
            // constants and not on their order.
            tag.putString("AlarmState", alarmState.name());
            tag.putFloat("TransmittedSpeed", transmittedSpeed);
            tag.putBoolean("NetworkRunning", networkRunning);
            tag.putFloat("StressPercent", stressPercent);
            tag.putFloat("StressSU", stressSU);
            tag.putFloat("CapacitySU", capacitySU);
            tag.putLong("LastDataTick", lastDataTick);
            return tag;
        }

        public static AutoTransmissionClutchLink load(CompoundTag tag) {
            BlockPos pos = BlockPos.of(tag.getLong("Pos"));
            String loadedId = tag.contains("Id") ? tag.getString("Id") : createAutoTransmissionClutchLinkId(pos);
            AutoTransmissionClutchLink link = new AutoTransmissionClutchLink(loadedId, pos);
            if (tag.contains("Settings")) link.settings = AutoTransmissionClutchSettings.load(tag.getCompound("Settings"));
            link.currentModifier = tag.getFloat("CurrentModifier");
            link.targetModifier = tag.getFloat("TargetModifier");
            // valueOf throws IllegalArgumentException when the stored string matches no constant,
            // as with a missing key. The catch turns that into NORMAL instead of failing the whole
            // load.
            try {
                link.alarmState = AutoTransmissionClutchBE.AlarmState.valueOf(tag.getString("AlarmState"));
            } catch (IllegalArgumentException ignored) {
                link.alarmState = AutoTransmissionClutchBE.AlarmState.NORMAL;
            }
            link.transmittedSpeed = tag.getFloat("TransmittedSpeed");
            link.networkRunning = tag.getBoolean("NetworkRunning");
            link.stressPercent = tag.getFloat("StressPercent");
            link.stressSU = tag.getFloat("StressSU");
            link.capacitySU = tag.getFloat("CapacitySU");
            link.lastDataTick = tag.getLong("LastDataTick");
            return link;
        }

        /**
         * Compares limit mode, both bounds, both RPM limits and the enabled flag. Any
         * AutoTransmissionClutchSettings field outside these six is not checked when deciding
         * whether settings changed.
         */
        private static boolean sameSettings(AutoTransmissionClutchSettings a, AutoTransmissionClutchSettings b) {
                return a.getLimitMode() == b.getLimitMode()
                    && Float.compare(a.getLowerBound(), b.getLowerBound()) == 0
                    && Float.compare(a.getUpperBound(), b.getUpperBound()) == 0
                    && Float.compare(a.getMinimumRPM(), b.getMinimumRPM()) == 0
                    && Float.compare(a.getMaximumRPM(), b.getMaximumRPM()) == 0
                    && a.isEnabled() == b.isEnabled();
        }
    }
}
