/*
 * Client screen for a battle display block. It hands drawing and input to a BridgeConsole through
 * the Host adapter, feeding it the block entity's latest report plus shape, detail and watch views
 * from BattleClientCache. Opening sends a watch subscription, ticking renews it every WATCH_RENEW
 * game ticks and asks the server for shape or detail data when the cached version lags the report,
 * and closing unsubscribes and remembers the selected page for the next open. All server traffic
 * goes out as BattleBridgeActionPacket messages tied to the block's position.
 */
package com.alsator.battle.client;

import com.alsator.battle.console.BridgeConsole;
import com.alsator.battle.console.ConsoleHost;
import com.alsator.battle.console.DetailView;
import com.alsator.battle.console.ShapeView;
import com.alsator.battle.core.BattleReport;
import com.alsator.battle.net.BattleBridgeActionPacket;
import com.alsator.blockentity.BattleScreenDisplayBE;
import com.alsator.client.LocalGuiDensity;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 舰桥战屏 · 客户端. 把 {@link BridgeConsole} 的绘制与输入接到屏幕上,
 * 按需向服务端请求描述数据并定期续约 watch 订阅. 物品栏键或 ESC 关屏.
 */
public class BattleBridgeScreen extends Screen implements LocalGuiDensity {
    /** 上次退出时的选页 · 下次开屏接着用. */
    private static BridgeConsole.Page lastPage = BridgeConsole.Page.BOARD;

    private final BattleScreenDisplayBE be;
    private final BlockPos pos;
    private final BridgeConsole console;
    /**
     * Records the console's draw calls each frame so they can be replayed onto GuiGraphics with
     * the screen font.
     */
    private final ConsoleRecorder recorder = new ConsoleRecorder();

    /** 描述请求去抖. */
    private int shapeAsked = Integer.MIN_VALUE;
    /**
     * These hold the report version last requested; Integer.MIN_VALUE makes the first mismatch
     * send a request.
     */
    private int detailAsked = Integer.MIN_VALUE;
    /**
     * Half of Long.MIN_VALUE keeps now - detailAskedAt large and positive instead of overflowing,
     * so the first timed check passes.
     */
    private long detailAskedAt = Long.MIN_VALUE / 2;
    /** 最近一次发出 watch 订阅的游戏刻 · 每 WATCH_RENEW 刻重发续约. */
    private long watchSentAt;
    private static final long WATCH_RENEW = 100L;

    public BattleBridgeScreen(BattleScreenDisplayBE be) {
        super(Component.translatable("battle.create_stats.title"));
        this.be = be;
        // immutable() keeps one fixed position for every packet this screen sends.
        this.pos = be.getBlockPos().immutable();
        BattleReport report = be.report();
        // The cached shape and detail may still be null here; the console starts on the page left
        // open last time.
        this.console = new BridgeConsole(new Host(), report,
                BattleClientCache.shape(report.key()),
                BattleClientCache.detail(report.key()),
                lastPage, clock());
        this.console.jobs(BattleClientCache.jobs(report.key()));
    }

    private static long clock() {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 when no level is loaded, so the timing checks still work without a world.
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    // ─── 生命期 ──────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // 订阅 watch
        send(BattleBridgeActionPacket.WATCH, 1, 0);
        watchSentAt = clock();
        // Refreshing at once lets any needed shape or detail request go out before the first tick.
        refresh();
    }

    /**
     * 整屏倍率 · 界面尺寸不小于 464×280 的最大整数倍, 至少为 1.
     */
    @Override
    public int maxEffectiveGuiScale() {
        Window win = Minecraft.getInstance().getWindow();
        // Starts at the current GUI scale rounded to an integer and steps down until the scaled
        // window is at least 464×280; a 1920×1080 window at scale 4 gives 480×270, too short, so
        // scale 3 (640×360) is chosen.
        int cap = Math.max(1, (int) Math.round(win.getGuiScale()));
        for (int scale = cap; scale > 1; scale--) {
            if (win.getWidth() / scale >= 464 && win.getHeight() / scale >= 280) {
                return scale;
            }
        }
        return 1;
    }

    /** 打开时不暂停游戏. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Closes when the display block is gone, which also sends the unsubscribe.
        if (be.isRemoved()) {
            onClose();
            return;
        }
        // 定期续约 watch 订阅.
        long now = clock();
        if (now - watchSentAt >= WATCH_RENEW) {
            send(BattleBridgeActionPacket.WATCH, 1, 0);
            watchSentAt = now;
        }
        refresh();
    }

    /** 按需拉描述 + 把最新 view 同步进 console. */
    private void refresh() {
        BattleReport r = be.report();
        long now = clock();
        ShapeView shape = BattleClientCache.shape(r.key());
        DetailView detail = BattleClientCache.detail(r.key());
        if (r.hasReference()) {
            // A shape request goes out only when the cached shape is absent or stale, and once per
            // report shape version; it carries the version held, or -1 if none.
            if ((shape == null || shape.version() != r.shapeVersion())
                    && shapeAsked != r.shapeVersion()) {
                shapeAsked = r.shapeVersion();
                send(BattleBridgeActionPacket.REQUEST_SHAPE, shape == null ? -1 : shape.version(), 0);
            }
            // Detail is re-requested at once for a new lost version, and for the same version
            // again only after more than 40 ticks with no answer.
            boolean wantDetail =
                    detail == null || detail.lostVersion() != r.lostVersion();
            if (wantDetail && (detailAsked != r.lostVersion()
                    || now - detailAskedAt > 40)) {
                detailAsked = r.lostVersion();
                detailAskedAt = now;
                send(BattleBridgeActionPacket.REQUEST_DETAIL, detail == null ? -1 : detail.lostVersion(), 0);
            }
        }
        // Runs even when the report has no reference, so the console always gets the current
        // report.
        console.accept(r, shape, detail, now);
        console.watch(BattleClientCache.watch(r.key()));
    }

    @Override
    public void onClose() {
        // Op 0 with a = 0 ends the watch subscription that init started with a = 1.
        send(BattleBridgeActionPacket.WATCH, 0, 0);
        // Kept in a static so the next screen opened in this client session starts on the same
        // page.
        lastPage = console.page();
        super.onClose();
    }

    // ─── 绘制 ────────────────────────────────────────────────

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // 不渲染背景
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        // Views are pushed again every frame, so data that arrived between ticks shows up without
        // waiting for tick.
        console.accept(be.report(),
                BattleClientCache.shape(be.report().key()),
                BattleClientCache.detail(be.report().key()),
                clock());
        console.watch(BattleClientCache.watch(be.report().key()));
        // begin drops the last frame's recording before the console draws at full screen size.
        recorder.begin();
        console.render(recorder, width, height, mx, my);
        recorder.replay(g, font);
        List<String> tip = console.tooltip();
        // The console's tooltip lines are plain strings, wrapped as literal components for the
        // vanilla tooltip.
        if (!tip.isEmpty()) {
            List<Component> lines = new ArrayList<>(tip.size());
            for (String s : tip) {
                lines.add(Component.literal(s));
            }
            g.renderComponentTooltip(font, lines, mx, my);
        }
    }

    // ─── 输入 ────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The console gets first chance at every click; only clicks it leaves unhandled reach
        // Screen.
        if (console.mouseClicked(mx, my, button)) return true;
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the vertical scroll amount is passed to the console.
        if (console.mouseScrolled(mx, my, sy)) return true;
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 编辑中先交给 console; 物品栏键关屏.
        if (console.editing() && console.keyPressed(keyCode)) return true;
        // While editing, a key the console takes never reaches this check, so typing the inventory
        // key's letter into a field does not close the screen.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char ch, int modifiers) {
        if (console.charTyped(ch)) return true;
        return super.charTyped(ch, modifiers);
    }

    // ─── 服务端同步 ──────────────────────────────────────────

    private void send(int op, int a, int b) {
        // Carries no text; Host.send is used when a string must go along.
        PacketDistributor.sendToServer(BattleBridgeActionPacket.of(pos, op, a, b));
    }

    /** console 的宿主接口实现. */
    private final class Host implements ConsoleHost {
        @Override
        public int width(String s) {
            return font.width(s);
        }

        @Override
        public String tr(String key, Object... args) {
            return I18n.get(key, args);
        }

        @Override
        public String name(String key) {
            if (key == null || key.isEmpty()) return "";
            // Shows the raw key when no translation exists.
            return I18n.exists(key) ? I18n.get(key) : key;
        }

        @Override
        public void send(int op, int a, int b, String text) {
            // Null text is sent as an empty string.
            PacketDistributor.sendToServer(new BattleBridgeActionPacket(
                    pos, op, a, b, text == null ? "" : text));
        }

        @Override
        public void click() {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
        }
    }
}
