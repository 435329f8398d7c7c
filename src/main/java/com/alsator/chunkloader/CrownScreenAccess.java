/*
 * Forwards map-opening and map-packet calls to static methods of a client class found by name.
 * Outside the client distribution these calls do nothing.
 */
package com.alsator.chunkloader;

import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.alsator.chunkloader.net.CrownPickReplyPacket;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaches the client-side map class reflectively, so this class never loads client code
 * on a dedicated server.
 */
public final class CrownScreenAccess {

    private static final Logger LOG = LoggerFactory.getLogger("create_stats/crown_map");
    private static final String CLIENT = "com.alsator.gui.crown.CrownMapClient";

    private CrownScreenAccess() {}

    public static void openMap(BlockPos station) {
        invoke("open", BlockPos.class, station);
    }

    public static void mapData(CrownMapDataPacket packet) {
        invoke("data", CrownMapDataPacket.class, packet);
    }

    public static void pickReply(CrownPickReplyPacket packet) {
        invoke("reply", CrownPickReplyPacket.class, packet);
    }

    private static void invoke(String name, Class<?> type, Object argument) {
        // Off the client the method returns before Class.forName, so the client class is never
        // loaded there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            // Looks up a public static method by name and exact parameter type, then calls it with
            // a null target. Failures, including exceptions thrown inside that method, are logged,
            // not rethrown.
            Class.forName(CLIENT).getMethod(name, type).invoke(null, argument);
        } catch (ReflectiveOperationException e) {
            LOG.error("Spark Crown map: could not reach the client ({})", name, e);
        }
    }
}
