/*
 * Block entity that turns redstone edges, or train-like entities passing nearby, into lighting
 * actions. Redstone changes arrive through updateRedstoneState and train checks through
 * checkTrainProximity; each compares against its remembered last state and calls fireTrigger only
 * on the transition the configured mode asks for. fireTrigger applies one tick-based cooldown,
 * then dispatches the configured action to PlaybackManager, the saved program store or
 * MasterLightingController. Settings and the redstone edge memory are persisted through write and
 * read.
 */
package com.alsator.lighting.trigger;

import com.alsator.lighting.MasterLightingController;
import com.alsator.lighting.persistence.LightingSavedData;
import com.alsator.lighting.playback.PlaybackManager;
import com.alsator.lighting.program.LightingProgram;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class LightingTriggerBE extends SmartBlockEntity {
    
    public static BlockEntityType<LightingTriggerBE> TYPE;

    private String triggerName = "Lighting Trigger";
    private String triggerMode = "RISING_EDGE"; // RISING_EDGE, FALLING_EDGE, TRAIN_ENTER, TRAIN_LEAVE
    private String action = "TOGGLE_PROGRAM"; // START_PROGRAM, STOP_PROGRAM, PAUSE_PROGRAM, RESUME_PROGRAM, TOGGLE_PROGRAM, BLACKOUT
    private UUID targetProgramId;
    private UUID targetPresetId;
    /**
     * Cooldown in seconds, converted to ticks at 20 per second inside fireTrigger.
     */
    private int cooldownSeconds = 10;
    /**
     * Game tick of the last accepted trigger; both the redstone and train paths share it, so one
     * cooldown covers them.
     */
    private long lastTriggeredTick = 0;
    private boolean lastRedstoneState = false;
    private boolean lastTrainPresent = false;

    public LightingTriggerBE(BlockEntityType<?> type, BlockPos blockPos, BlockState state) {
        super((BlockEntityType<? extends LightingTriggerBE>) type, blockPos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public String getTriggerName() { return triggerName; }
    /**
     * Each setter calls setChanged so the block entity is marked dirty and the new setting is
     * written on the next save.
     */
    public void setTriggerName(String name) { this.triggerName = name; setChanged(); }
    public String getTriggerMode() { return triggerMode; }
    public void setTriggerMode(String mode) { this.triggerMode = mode; setChanged(); }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; setChanged(); }
    public UUID getTargetProgramId() { return targetProgramId; }
    public void setTargetProgramId(UUID id) { this.targetProgramId = id; setChanged(); }
    public UUID getTargetPresetId() { return targetPresetId; }
    public void setTargetPresetId(UUID id) { this.targetPresetId = id; setChanged(); }
    public int getCooldownSeconds() { return cooldownSeconds; }
    public void setCooldownSeconds(int seconds) { this.cooldownSeconds = seconds; setChanged(); }

    public void updateRedstoneState(boolean currentState) {
        if (level == null || level.isClientSide()) return;
        
        boolean rising = currentState && !lastRedstoneState;
        boolean falling = !currentState && lastRedstoneState;
        // The previous level is overwritten before firing, so each edge is seen once: false then
        // true fires in RISING_EDGE mode, and a repeated true finds no edge.
        this.lastRedstoneState = currentState;

        if (("RISING_EDGE".equalsIgnoreCase(triggerMode) && rising) ||
            ("FALLING_EDGE".equalsIgnoreCase(triggerMode) && falling)) {
            fireTrigger();
        }
    }

    public void checkTrainProximity() {
        if (level == null || level.isClientSide()) return;
        if (!"TRAIN_ENTER".equalsIgnoreCase(triggerMode) && !"TRAIN_LEAVE".equalsIgnoreCase(triggerMode)) return;

        // A one-block box grown by 4 on every side, giving a 9 by 9 by 9 block region centred on
        // the trigger.
        AABB targetArea = new AABB(worldPosition).inflate(4.0);
        // Entities are matched by their class name containing "Carriage" or "Train", not by type,
        // so any entity class with such a name counts.
        List<Entity> entities = level.getEntitiesOfClass(Entity.class, targetArea, e -> 
                e.getClass().getName().contains("Carriage") || e.getClass().getName().contains("Train"));
        
        boolean trainPresent = !entities.isEmpty();
        boolean entered = trainPresent && !lastTrainPresent;
        boolean left = !trainPresent && lastTrainPresent;
        this.lastTrainPresent = trainPresent;
        // Fires once when a train-like entity arrives (enter mode) or departs (leave mode)
        if (("TRAIN_ENTER".equalsIgnoreCase(triggerMode) && entered) ||
            ("TRAIN_LEAVE".equalsIgnoreCase(triggerMode) && left)) {
            fireTrigger();
        }
    }

    public void fireTrigger() {
        // Also rules out a null level and the client side, since only a ServerLevel passes this
        // pattern match.
        if (!(level instanceof ServerLevel serverLevel)) return;

        long gameTime = serverLevel.getGameTime();
        // With the default 10 seconds the window is 200 ticks: after a trigger at tick 1000, calls
        // before tick 1200 return here.
        if (gameTime - lastTriggeredTick < cooldownSeconds * 20L) {
            return; // Cooldown active
        }

        // The cooldown stamp is set before the action runs, so it is spent even when the target
        // program is missing or the action matches no case.
        this.lastTriggeredTick = gameTime;
        LightingSavedData data = LightingSavedData.get(serverLevel);

        // Upper-casing makes the action match regardless of case; an unknown action string falls
        // through every case and does nothing.
        switch (action.toUpperCase()) {
            case "START_PROGRAM" -> {
                if (targetProgramId != null) {
                    LightingProgram prog = data.getProgram(targetProgramId);
                    if (prog != null) PlaybackManager.startProgram(prog);
                }
            }
            case "STOP_PROGRAM" -> {
                if (targetProgramId != null) {
                    PlaybackManager.stopProgram(targetProgramId);
                }
            }
            case "PAUSE_PROGRAM" -> {
                if (targetProgramId != null) PlaybackManager.pauseProgram(targetProgramId);
            }
            case "RESUME_PROGRAM" -> {
                if (targetProgramId != null) PlaybackManager.resumeProgram(targetProgramId);
            }
            case "TOGGLE_PROGRAM" -> {
                if (targetProgramId != null) {
                    LightingProgram prog = data.getProgram(targetProgramId);
                    if (prog != null) PlaybackManager.toggleProgram(prog);
                }
            }
            case "BLACKOUT" -> {
                // BLACKOUT toggles, so successive firings switch blackout on and off; it needs no
                // target id.
                MasterLightingController.toggleBlackout();
            }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("Name", triggerName);
        tag.putString("Mode", triggerMode);
        tag.putString("Action", action);
        if (targetProgramId != null) tag.putUUID("ProgramId", targetProgramId);
        if (targetPresetId != null) tag.putUUID("PresetId", targetPresetId);
        tag.putInt("Cooldown", cooldownSeconds);
        tag.putLong("LastTriggered", lastTriggeredTick);
        // The last redstone level is kept across reloads, so the first neighbour update after
        // loading compares against the saved prior level.
        tag.putBoolean("LastRedstone", lastRedstoneState);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Each key is read only if present, so a tag missing a key leaves that field at its
        // current value.
        if (tag.contains("Name")) triggerName = tag.getString("Name");
        if (tag.contains("Mode")) triggerMode = tag.getString("Mode");
        if (tag.contains("Action")) action = tag.getString("Action");
        if (tag.hasUUID("ProgramId")) targetProgramId = tag.getUUID("ProgramId");
        if (tag.hasUUID("PresetId")) targetPresetId = tag.getUUID("PresetId");
        if (tag.contains("Cooldown")) cooldownSeconds = tag.getInt("Cooldown");
        if (tag.contains("LastTriggered")) lastTriggeredTick = tag.getLong("LastTriggered");
        if (tag.contains("LastRedstone")) lastRedstoneState = tag.getBoolean("LastRedstone");
    }
}
