/*
 * Runs a powered alarm block on the server that watches nearby display panels for triggered
 * channel alerts and reacts when it finds one. Every tick, `tick()` first services the FE
 * consumer, and without power it forces the block's ACTIVE state off. With power, every
 * CHECK_INTERVAL ticks it spends a burst, scans for panels, sets ACTIVE to match the result, and
 * then plays sound, spawns particles and sends action-bar text to the chosen players. Settings,
 * antenna tier and owner are saved to NBT, and the same tag is sent to clients through the update
 * tag and update packet. Setters set needsSync so that `tick()` sends the block update later.
 */
package com.alsator.blockentity;

import com.alsator.alarm.AlarmCoverage;
import com.alsator.antenna.AntennaRange;
import com.alsator.antenna.AntennaTier;
import com.alsator.antenna.RangeAttachment;
import com.alsator.block.StatsAlarmBlock;
import com.alsator.power.FeConsumer;
import com.alsator.power.FePowerFx;
import com.alsator.power.FeProfiles;
import com.alsator.power.IFeConsumer;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class StatsAlarmBE extends BlockEntity implements RangeAttachment, IFeConsumer {
    /**
     * Built with the "statsAlarm" power profile; `serviceTick` and `spendBurst` on it decide
     * whether the alarm runs at all and whether each scan happens.
     */
    private final FeConsumer feConsumer = FeConsumer.forBlockEntity(this, FeProfiles.settings("statsAlarm"));
    @Override public FeConsumer feConsumer() { return feConsumer; }

    /**
     * Ticks between scans. soundTimer advances once per scan, so it counts scans rather than
     * ticks.
     */
    private static final int CHECK_INTERVAL = 20;
    private int checkTimer = 0;
    private int soundTimer = 0;
    /**
     * Alert result of the previous scan; a false-to-true change makes effects play at once instead
     * of waiting for the sound interval.
     */
    private boolean wasActive = false;
    private boolean needsSync = false;

    private AlarmSettings alarmSettings = new AlarmSettings();
    private UUID ownerUUID = null;
    /** Antenna upgrade: scales every alarm range. */
    private AntennaTier antennaTier = AntennaTier.NONE;

    public StatsAlarmBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public AlarmSettings getAlarmSettings() { return alarmSettings; }
    /**
     * The client update is not sent here but on the next server tick, through needsSync.
     */
    public void setAlarmSettings(AlarmSettings settings) {
        this.alarmSettings = settings;
        this.needsSync = true;
        setChanged();
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; }

    @Override
    public com.alsator.antenna.AntennaTier getAntennaTier() {
        return antennaTier;
    }

    @Override
    public void setAntennaTier(com.alsator.antenna.AntennaTier tier) {
        // Null becomes NONE, and an unchanged tier returns early so no redundant save or update
        // happens. A real change sends an update now when a level exists, and needsSync causes a
        // second one on the next tick.
        com.alsator.antenna.AntennaTier resolved = tier == null
                ? com.alsator.antenna.AntennaTier.NONE : tier;
        if (antennaTier == resolved) return;
        antennaTier = resolved;
        needsSync = true;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public void tick() {
        Level level = getLevel();
        // All alarm logic runs server-side only; clients see the result through block state and
        // synced data.
        if (level == null || level.isClientSide()) return;

        if (needsSync) {
            needsSync = false;
            level.sendBlockUpdated(worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }

        // The ACTIVE property is both the request for power here and the output written after each
        // scan.
        boolean desiredActive = getBlockState().getValue(StatsAlarmBlock.ACTIVE);
        boolean drawing = feConsumer.serviceTick(desiredActive);
        FePowerFx.handleTransition(level, worldPosition, feConsumer);
        // Without power the block is forced inactive, and the edge and sound counters are reset so
        // the next powered alert sounds immediately.
        if (!drawing) {
            if (desiredActive) {
                level.setBlock(worldPosition, getBlockState().setValue(StatsAlarmBlock.ACTIVE, false), 3);
            }
            wasActive = false;
            soundTimer = 0;
            return;
        }

        checkTimer++;
        if (checkTimer < CHECK_INTERVAL) return;
        checkTimer = 0;

        // If the burst cannot be paid, the scan is skipped; checkTimer is already zero, so the
        // next attempt comes a full interval later.
        if (!feConsumer.spendBurst()) return;

        AlertHit hit = scanForAlerts();
        boolean hasAlert = hit != null;

        // The state is written only when it differs, which avoids a block update on every scan.
        boolean currentActive = getBlockState().getValue(StatsAlarmBlock.ACTIVE);
        if (hasAlert != currentActive) {
            level.setBlock(worldPosition, getBlockState().setValue(StatsAlarmBlock.ACTIVE, hasAlert), 3);
        }

        if (hasAlert) {
            soundTimer++;
            // Converts the tick setting into scans, with a minimum of one. For example, 50 ticks
            // gives 50/20 = 2, so the effects repeat every second scan (40 ticks); 10 ticks gives
            // 0, clamped to 1, so they repeat every scan.
            int intervalSec = Math.max(1, alarmSettings.getSoundIntervalTicks() / 20);

            if (!wasActive || soundTimer >= intervalSec) {
                soundTimer = 0;
                playAlarmEffects();
                if (alarmSettings.isScreenAlert()) {
                    sendTextAlerts(hit);
                }
            }
        } else {
            soundTimer = 0;
        }

        // Updated after the sound logic so that the rising-edge test above sees the previous
        // scan's result.
        wasActive = hasAlert;
    }

    /**
     * Result of a successful alert scan: the panel that triggered and the
     * specific channel that has the alert active.
     */
    private static final class AlertHit {
        private final StatsDisplayPanelBE panel;
        private final StatsDisplayPanelBE.DataChannel channel;
        private AlertHit(StatsDisplayPanelBE panel, StatsDisplayPanelBE.DataChannel channel) {
            this.panel = panel;
            this.channel = channel;
        }
    }

    /**
     * Returns the first panel that has at least one channel with its alert
     * triggered, or null if no panel has an active alert.
     */
    private AlertHit scanForAlerts() {
        Level level = getLevel();
        if (level == null) return null;

        // Uses the same radius computation as `getConnectedPanelCount`; changing one without the
        // other makes the reported panel count disagree with what is scanned.
        int scanRadius = AntennaRange.cappedScanRadius(
                alarmSettings.getScanRadius(), antennaTier, 16);

        for (StatsDisplayPanelBE panel : AlarmCoverage.panelsNear(level, worldPosition, scanRadius)) {
            // A panel entry at the alarm's own position is skipped.
            if (panel.getBlockPos().equals(worldPosition)) continue;
            // Returns on the first triggered channel, so the order of `panelsNear` decides which
            // panel and channel the text message names.
            for (StatsDisplayPanelBE.DataChannel channel : panel.getActiveChannels()) {
                if (channel.isAlertTriggered()) {
                    return new AlertHit(panel, channel);
                }
            }
        }
        return null;
    }

    private void playAlarmEffects() {
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;

        // Block centre; particles are spawned relative to it.
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.5;
        double cz = worldPosition.getZ() + 0.5;

        if (alarmSettings.getSound() != AlarmSettings.AlarmSound.NONE) {
            SoundEvent sound = getSoundEvent(alarmSettings.getSound());
            float volume = alarmSettings.getVolume();
            float pitch = alarmSettings.getPitch();
            // Scaled by the antenna tier; this only limits who hears in NEARBY_ONLY mode.
            int hearingRange = AntennaRange.scale(alarmSettings.getHearingRange(), antennaTier);

            if (alarmSettings.getSoundVisibility() == AlarmSettings.AlertVisibility.ALL_PLAYERS) {
                // A null player broadcasts the positional sound to everyone in range, with normal
                // distance falloff based on volume.
                level.playSound((Player) null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
            } else if (level instanceof ServerLevel serverLevel) {
                // Honors NEARBY_ONLY / OWNER_ONLY / NOBODY by playing the
                // sound only to the selected players.
                List<ServerPlayer> targets = getTargetPlayers(
                        serverLevel, alarmSettings.getSoundVisibility(), hearingRange);
                for (ServerPlayer p : targets) {
                    p.playNotifySound(sound, SoundSource.BLOCKS, volume, pitch);
                }
            }
        }

        // Particles
        if (alarmSettings.getParticle() != AlarmSettings.AlarmParticle.NONE
            && alarmSettings.getParticleCount() > 0
            && level instanceof ServerLevel serverLevel) {

            // Each case uses its own vertical lift, spread and speed; count is the total number of
            // particles sent per effect call.
            int count = alarmSettings.getParticleCount();
            switch (alarmSettings.getParticle()) {
                case SMOKE -> serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    cx, cy + 0.6, cz, count, 0.15, 0.1, 0.15, 0.01);
                case FLAME -> serverLevel.sendParticles(ParticleTypes.FLAME,
                    cx, cy + 0.5, cz, count, 0.2, 0.15, 0.2, 0.02);
                case SOUL_FIRE -> serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                    cx, cy + 0.5, cz, count, 0.2, 0.15, 0.2, 0.02);
                // Red-tinted dust of size 1.
                case REDSTONE -> serverLevel.sendParticles(
                    new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.2f), 1.0f),
                    cx, cy + 0.5, cz, count, 0.2, 0.15, 0.2, 0.01);
                case SPARK -> serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    cx, cy + 0.5, cz, count, 0.2, 0.15, 0.2, 0.05);
                // Covers NONE, which the outer condition already excludes.
                default -> { }
            }
        }
    }

    /**
     * Builds one action-bar line naming the triggering panel and channel and sends it to the
     * players picked by the text visibility setting.
     */
    private void sendTextAlerts(AlertHit hit) {
        if (!(getLevel() instanceof ServerLevel serverLevel)) return;
        if (hit == null) return;

        // Identify the offending panel + channel so the player can act on
        // the warning. {panel pos} {channel label or id}.
        String panelTag = "panel " + hit.panel.getBlockPos().toShortString();
        // Falls back to the channel id when the label is null or empty.
        String channelTag = "channel " + (hit.channel.getLabel() != null && !hit.channel.getLabel().isEmpty()
                ? hit.channel.getLabel()
                : hit.channel.getId());
        // An empty configured message uses the default text. With defaults, the result looks like
        // "§c⚠ Stats Alarm triggered §8(panel 1, 64, 2 · channel Power)", where § starts a legacy
        // colour code.
        String baseMsg = alarmSettings.getAlertMessage().isEmpty()
            ? "Stats Alarm triggered" : alarmSettings.getAlertMessage();
        String fullMsg = "§c⚠ " + baseMsg + " §8(" + panelTag + " · " + channelTag + ")";
        // The text range scales by antenna tier independently of the hearing range.
        int textRange = AntennaRange.scale(alarmSettings.getTextRange(), antennaTier);
        List<ServerPlayer> targets = getTargetPlayers(serverLevel, alarmSettings.getTextVisibility(), textRange);

        for (ServerPlayer player : targets) {
            player.displayClientMessage(Component.literal(fullMsg), true);
        }
    }

    /**
     * Selects recipients for sound or text. ALL_PLAYERS ignores range, and OWNER_ONLY yields
     * nothing while no owner is set.
     */
    private List<ServerPlayer> getTargetPlayers(ServerLevel level, AlarmSettings.AlertVisibility visibility, int range) {
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.5;
        double cz = worldPosition.getZ() + 0.5;
        return switch (visibility) {
            case ALL_PLAYERS -> level.players().stream().toList();
            // Compares squared distance from the block centre with range squared, with the range
            // widened to double first. For example, range 32 allows players up to 32 blocks away
            // (1024 squared).
            case NEARBY_ONLY -> level.players().stream()
                .filter(p -> p.distanceToSqr(cx, cy, cz) <= (double) range * range)
                .toList();
            case OWNER_ONLY -> level.players().stream()
                .filter(p -> ownerUUID != null && p.getUUID().equals(ownerUUID))
                .toList();
            case NOBODY -> List.of();
        };
    }

    /**
     * NONE is never passed in by `playAlarmEffects`; its mapping only keeps the switch exhaustive.
     */
    private SoundEvent getSoundEvent(AlarmSettings.AlarmSound sound) {
        return switch (sound) {
            case BELL -> SoundEvents.BELL_BLOCK;
            case NOTE_PLING -> SoundEvents.NOTE_BLOCK_PLING.value();
            case ANVIL -> SoundEvents.ANVIL_LAND;
            case RAID_HORN -> SoundEvents.RAID_HORN.value();
            case WITHER_SPAWN -> SoundEvents.WITHER_SPAWN;
            case NONE -> SoundEvents.UI_BUTTON_CLICK.value();
        };
    }

    public boolean isActive() {
        return getBlockState().getValue(StatsAlarmBlock.ACTIVE);
    }

    /**
     * Counts the panels inside the scan radius whether or not they have alerts, excluding any at
     * the alarm's own position.
     */
    public int getConnectedPanelCount() {
        Level level = getLevel();
        if (level == null) return 0;
        int count = 0;
        int r = AntennaRange.cappedScanRadius(
                alarmSettings.getScanRadius(), antennaTier, 16);
        for (StatsDisplayPanelBE p : AlarmCoverage.panelsNear(level, worldPosition, r))
            if (!p.getBlockPos().equals(worldPosition)) count++;
        return count;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        feConsumer.save(tag);
        tag.put("AlarmSettings", alarmSettings.save());
        tag.putString("AntennaTier", antennaTier.name());
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        feConsumer.load(tag);
        if (tag.contains("AlarmSettings")) {
            alarmSettings = AlarmSettings.load(tag.getCompound("AlarmSettings"));
        }
        antennaTier = AntennaTier.byName(tag.getString("AntennaTier"));
        if (tag.hasUUID("Owner")) ownerUUID = tag.getUUID("Owner");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet content comes from `getUpdateTag`, which is why `onDataPacket` can pass it
        // straight to `loadAdditional`.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt, HolderLookup.Provider registries) {
        // A packet without a tag is ignored, leaving the client copy unchanged.
        CompoundTag tag = pkt.getTag();
        if (tag != null) handleUpdateTag(tag, registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }
}
