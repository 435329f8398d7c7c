/*
 * Lets common network code pass calendar data to a client-only handler class, found by name
 * through reflection, so that class is only looked up on the client.
 */
package com.alsator.network;

import com.alsator.alarm.TableAlarmCalendarEvent;

import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/** Client callbacks invoked reflectively; does nothing outside the client dist. */
public final class TableAlarmClockClientHooks {
    private static final String CLIENT_PACKET_HANDLER = "com.alsator.client.ClientPacketHandler";

    private TableAlarmClockClientHooks() {}

    public static void handleCalendarData(List<TableAlarmCalendarEvent> events) {
        invoke("handleTableAlarmCalendarData", new Class<?>[] { List.class }, events);
    }

    private static void invoke(String methodName, Class<?>[] parameterTypes, Object... args) {
        // On a dedicated server this returns before Class.forName, so the client class is never
        // looked up.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        try {
            Class.forName(CLIENT_PACKET_HANDLER).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // Missing client handler is ignored.
        } catch (ReflectiveOperationException e) {
            // Other reflective failures, such as IllegalAccessException or
            // InvocationTargetException from an exception thrown inside the handler, are rethrown
            // wrapped.
            throw new IllegalStateException("Failed to invoke table alarm clock client hook " + methodName, e);
        }
    }
}
