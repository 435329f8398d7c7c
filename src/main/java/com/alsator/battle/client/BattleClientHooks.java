/*
 * Forwards each received shape, detail or watch packet to the matching BattleClientCache.accept
 * overload, giving packet handlers a public entry point since those overloads are package-private.
 */
package com.alsator.battle.client;

import com.alsator.battle.net.BattleDetailPacket;
import com.alsator.battle.net.BattleShapePacket;
import com.alsator.battle.net.BattleWatchPacket;

/**
 * 把收到的描述封包转给 {@link BattleClientCache}.
 */
public final class BattleClientHooks {

    private BattleClientHooks() {}

    public static void shape(BattleShapePacket p) {
        BattleClientCache.accept(p);
    }

    public static void detail(BattleDetailPacket p) {
        BattleClientCache.accept(p);
    }

    public static void watch(BattleWatchPacket p) {
        BattleClientCache.accept(p);
    }
}
