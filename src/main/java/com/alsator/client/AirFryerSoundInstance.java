/*
 * Plays one looping fan sound per air fryer, guarded by the block entity's sound-playing flag.
 * startIfNeeded sets the flag and starts an instance. Each tick then eases the volume up while the
 * block cooks and the player is within range, and fades it otherwise. Every stop clears the flag,
 * so a new instance can start later.
 */
package com.alsator.client;

import com.alsator.blockentity.AirFryerBE;
import com.alsator.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 空气炸锅本体的循环风扇声：每个方块只播放单个实例，由 BE 的播放标记防止叠加。
 * 停止烹饪或距离 &gt; 8 格时淡出并释放标记。
 */
public class AirFryerSoundInstance extends AbstractTickableSoundInstance {

    /**
     * Squared, so it compares directly with distanceToSqr: 64 means 8 blocks.
     */
    private static final double MAX_DISTANCE_SQR = 8.0 * 8.0;
    private static final float TARGET_VOLUME = 0.1f;

    private static final Map<AirFryerBE, WeakReference<AirFryerSoundInstance>> INSTANCES = new WeakHashMap<>();

    private final AirFryerBE be;

    private AirFryerSoundInstance(AirFryerBE be) {
        super(ModSounds.AIR_FRYER_FAN.get(), SoundSource.BLOCKS, RandomSource.create());
        this.be = be;
        BlockPos pos = be.getBlockPos();
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
        this.looping = true;
        this.delay = 0;
        this.volume = 0.02f;
        this.pitch = 1f;
    }

    public static void startIfNeeded(AirFryerBE be) {
        SoundManager manager = Minecraft.getInstance().getSoundManager();
        WeakReference<AirFryerSoundInstance> ref = INSTANCES.get(be);
        AirFryerSoundInstance current = ref == null ? null : ref.get();
        if (be.isSoundPlaying() && current != null && manager.isActive(current)) return;
        be.setSoundPlaying(true);
        AirFryerSoundInstance instance = new AirFryerSoundInstance(be);
        INSTANCES.put(be, new WeakReference<>(instance));
        manager.play(instance);
    }

    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (be.isRemoved() || be.getLevel() == null || player == null) {
            stopNow();
            return;
        }
        double dist = player.distanceToSqr(this.x, this.y, this.z);
        boolean shouldPlay = be.isCooking() && dist <= MAX_DISTANCE_SQR;
        if (!shouldPlay) {
            fadeOut();
            return;
        }
        // Closes 12% of the gap each tick: from 0.02 the first tick gives 0.0296, approaching 0.1
        // without passing it.
        volume += (TARGET_VOLUME - volume) * 0.12f;
    }

    private void fadeOut() {
        // From 0.1 this gives 0.07, 0.04, 0.01, then 0, stopping on the fourth tick; coming back
        // into range before that resumes the ramp instead.
        volume = Math.max(0f, volume - 0.03f);
        if (volume <= 0.001f) stopNow();
    }

    private void stopNow() {
        be.setSoundPlaying(false);
        stop();
    }
}
