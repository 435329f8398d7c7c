/*
 * Keeps the client's latest battle views per report key in static maps. Shape, detail and watch
 * views are rebuilt from incoming packets and replace any earlier entry for the same key, while
 * job boards are created on first request and then kept. Screens read from here every frame: shape
 * and detail stay null until the server answers, while watch always falls back to an empty view.
 * clear empties every map at once.
 */
package com.alsator.battle.client;

import com.alsator.battle.console.DetailView;
import com.alsator.battle.console.JobBoard;
import com.alsator.battle.console.ShapeView;
import com.alsator.battle.console.WatchView;
import com.alsator.battle.core.Projection;
import com.alsator.battle.net.BattleDetailPacket;
import com.alsator.battle.net.BattleShapePacket;
import com.alsator.battle.net.BattleWatchPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * 战斗客户端缓存.
 *
 * <p>按 key 各记一份 {@link ShapeView} · {@link DetailView} · {@link WatchView}
 * 与 {@link JobBoard}, 由收到的封包更新.
 */
public final class BattleClientCache {

    /**
     * Entries are replaced whole and never expire on their own; only clear removes them.
     */
    private static final Map<String, ShapeView> SHAPES = new HashMap<>();
    private static final Map<String, DetailView> DETAILS = new HashMap<>();
    private static final Map<String, WatchView> WATCH = new HashMap<>();
    private static final Map<String, JobBoard> JOBS = new HashMap<>();

    private BattleClientCache() {}

    /** 取该 key 的任务单, 没有则新建. */
    public static JobBoard jobs(String key) {
        // The same JobBoard is returned for a key until clear runs, so changes made through it
        // outlast any one screen.
        return JOBS.computeIfAbsent(key, k -> new JobBoard());
    }

    @Nullable
    public static ShapeView shape(String key) {
        return SHAPES.get(key);
    }

    @Nullable
    public static DetailView detail(String key) {
        return DETAILS.get(key);
    }

    /** 没收到时退到空视图 · 返回值永远非空. */
    public static WatchView watch(String key) {
        WatchView v = WATCH.get(key);
        // The empty fallback is built fresh on each call and never stored.
        return v == null ? WatchView.empty(key) : v;
    }

    /** 清空全部缓存. */
    public static void clear() {
        SHAPES.clear();
        DETAILS.clear();
        WATCH.clear();
        JOBS.clear();
    }

    static void accept(BattleWatchPacket p) {
        List<WatchView.Contact> contacts = new ArrayList<>(p.contacts().size());
        for (var l : p.contacts()) {
            contacts.add(new WatchView.Contact(l.kind(), l.entityId(), l.shipId(),
                    l.name(), l.range(), l.bearing(), l.elevation(), l.closing(),
                    l.hostile(), l.targetsCrew(), l.radius(), l.band()));
        }
        List<WatchView.Gun> guns = new ArrayList<>(p.guns().size());
        for (var l : p.guns()) {
            guns.add(new WatchView.Gun(l.id(), l.mount(), l.yawWhere(),
                    l.pitchWhere(), l.yawShare(), l.pitchShare(), l.aim(),
                    l.flight(), l.lead(), l.error(), l.miss(), l.speed(),
                    l.yawRpm(), l.pitchRpm(), l.yawGain(), l.pitchGain(),
                    l.reach()));
        }
        var lv = Minecraft.getInstance().level;
        long now = lv == null ? 0L : lv.getGameTime();
        // The view is stamped with the game tick it arrived at, or 0 with no level loaded;
        // List.copyOf makes both lists unmodifiable.
        WATCH.put(p.key(), new WatchView(p.key(), List.copyOf(contacts),
                List.copyOf(guns), now));
    }

    static void accept(BattleShapePacket p) {
        int[] f = p.frame();
        // A frame needs seven ints; a shorter one is dropped and the previous shape for the key is
        // kept.
        if (f.length < 7) return;
        Projection.Frame frame = new Projection.Frame(
                f[0], f[1], f[2], f[3], f[4], f[5], Math.max(1, f[6]));
        // Plan and profile are unpacked to exactly width × height bytes of their frame sizes.
        byte[] plan = Projection.unpack2(p.plan(), frame.planW() * frame.planH());
        byte[] prof = Projection.unpack2(p.profile(),
                frame.profileW() * frame.profileH());
        SHAPES.put(p.key(), new ShapeView(p.key(), p.version(), p.ground(), p.bow(),
                p.origin(), frame, plan, prof, p.props(), p.bridges()));
    }

    static void accept(BattleDetailPacket p) {
        List<DetailView.Place> places = new ArrayList<>(p.places().size());
        for (var l : p.places()) {
            places.add(new DetailView.Place(l.id(), l.name(), l.kind(),
                    l.size(), l.anchor()));
        }
        var lv = Minecraft.getInstance().level;
        long now = lv == null ? 0L : lv.getGameTime();
        // The detail view gets the same arrival-tick stamp as the watch view.
        DETAILS.put(p.key(), new DetailView(p.key(), p.lostVersion(), p.lost(),
                p.ageTicks(), p.causes(), p.burning(), List.copyOf(places), now));
    }
}
