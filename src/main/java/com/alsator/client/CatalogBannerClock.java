/*
 * Keeps a banner's power level and playback start in wall-clock milliseconds. update, called each
 * frame, eases power toward on or off and records the start on switch-on. liveFrame turns the time
 * since that start into a frame index.
 */
package com.alsator.client;

/**
 * 目录横幅动画的电源时钟。
 *
 * <p>{@link #power()} 在接通时指数趋近 1，断开时趋近 0；{@link #liveFrame} 把自起播以来的
 * 墙钟时间映射到帧号（先前奏、后循环）。</p>
 *
 * <p>计时使用墙钟毫秒而非 {@code gameTime}。</p>
 */
public final class CatalogBannerClock {
    /** 接通时的指数趋近速率（每秒）。 */
    static final float RATE_UP = 14f;
    /** 断开时的指数趋近速率（每秒）。 */
    static final float RATE_DOWN = 7f;

    /** 单次步进的时长上限（秒）。 */
    static final float MAX_STEP_SECONDS = 0.1f;

    private final CatalogBannerSpec spec;

    /** intro&rarr;loop 的起点毫秒，未起播为 -1。 */
    private long startMillis = -1;
    private long lastMillis = -1;
    private float power;

    public CatalogBannerClock(CatalogBannerSpec spec) {
        this.spec = spec;
    }

    /**
     * 每帧步进：按与上一次调用的间隔让 {@link #power()} 趋近目标值，并在接通时记录起播时刻。
     */
    public void update(boolean on, long nowMillis) {
        // The first call has no previous time and steps by 0; gaps are clamped to 0..0.1 s, so a
        // long pause or a clock going backwards cannot jump power.
        float dt = lastMillis < 0 ? 0f : Math.max(0f, Math.min(MAX_STEP_SECONDS, (nowMillis - lastMillis) / 1000f));
        lastMillis = nowMillis;

        if (on && startMillis < 0) startMillis = nowMillis;

        float target = on ? 1f : 0f;
        if (dt > 0f) {
            float rate = on ? RATE_UP : RATE_DOWN;
            // Frame-rate independent: at rate 14 and dt 0.05 the factor is about 0.50, so power
            // goes from 0 to about 0.5.
            power += (target - power) * (1f - (float) Math.exp(-rate * dt));
        }
        // Snapping lets power reach exactly 0, which the start reset below requires.
        if (Math.abs(target - power) < 0.003f) {
            power = target;
        }

        // 断电终点才允许 intro 重放；滑行期间保留起点，重新开启就接着半途而上。
        if (!on && power == 0f) startMillis = -1;
    }

    /**
     * 当前帧号：未起播为 0（关机帧）；之后依次播放前奏帧 1..intro，再进入循环段。
     * 无循环段时停在最后一个前奏帧。
     */
    public int liveFrame(long nowMillis) {
        if (startMillis < 0) return 0;
        long frameMillis = spec.frameTicks * (long) CatalogBannerSpec.TICK_MILLIS;
        long elapsed = Math.max(0, nowMillis - startMillis) / frameMillis;
        if (elapsed < spec.intro) return 1 + (int) elapsed;
        if (spec.loop <= 0) return spec.intro;
        return 1 + spec.intro + (int) ((elapsed - spec.intro) % spec.loop);
    }

    /** 0 断电/全停，1 满速。 */
    public float power() {
        return power;
    }
}
