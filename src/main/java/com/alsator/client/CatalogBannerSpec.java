/*
 * Lists each catalog banner animation with its key, its intro and loop frame counts and its game
 * ticks per frame, and derives total frames, sheet height and texture path from them.
 * CatalogBannerClock reads intro, loop and frameTicks to choose frames, and of maps a key back to
 * its entry.
 */
package com.alsator.client;

/**
 * 目录各栏横幅动画的 sprite-sheet 规格。
 *
 * <p>每份动画是单张竖向 sprite sheet，帧只在 Y 轴排列，宽恒为 {@link #FRAME_WIDTH}：</p>
 * <pre>[第 0 帧：关机] [{@code intro} 帧：开机前奏·不循环] [{@code loop} 帧：稳态循环]</pre>
 * <p>PNG 总高即为帧数 × {@link #FRAME_HEIGHT}。</p>
 */
public enum CatalogBannerSpec {
    // key          intro loop  游戏刻/帧
    STATS    ("stats",     4,  35, 1),
    POWER    ("power",     3,  20, 2),
    MACHINES ("machines",  3,  12, 2),
    TRANSPORT("transport", 4,  55, 1),
    HOME     ("home",      5,  18, 4),
    /**
     * SECURITY has 1 + 21 + 24 = 46 frames and a sheet 46 × 18 = 828 tall, with each frame lasting
     * 50 ms.
     */
    SECURITY ("security", 21, 24, 1);

    public static final int FRAME_WIDTH = 162;
    public static final int FRAME_HEIGHT = 18;

    /** 每游戏刻的毫秒数。 */
    public static final int TICK_MILLIS = 50;

    public final String key;
    /** 开机前奏帧数。 */
    public final int intro;
    /** 稳态循环帧数。 */
    public final int loop;
    /** 每帧持续游戏刻数。 */
    public final int frameTicks;

    CatalogBannerSpec(String key, int intro, int loop, int frameTicks) {
        this.key = key;
        this.intro = intro;
        this.loop = loop;
        this.frameTicks = frameTicks;
    }

    /** 总帧数 = 1 关机静帧 + intro + loop。 */
    public int frames() { return 1 + intro + loop; }

    /** sprite sheet 总高（帧只在 Y 轴排列）。 */
    public int textureHeight() { return frames() * FRAME_HEIGHT; }

    /** 由 {@link #key} 推导的资源路径（相对 {@code create_stats:} 命名空间）。 */
    public String texturePath() { return "textures/gui/catalog/banner_" + key + ".png"; }

    /** 按 key 查找规格；未知 key 返回 {@code null}。 */
    public static CatalogBannerSpec of(String key) {
        // Case-sensitive linear scan; a null key matches nothing and also returns null.
        for (CatalogBannerSpec s : values()) {
            if (s.key.equals(key)) return s;
        }
        return null;
    }
}
