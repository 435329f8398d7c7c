/*
 * Lets packet handlers that run on both sides call client-only code without referring to client
 * classes directly. Each public method names a client class and a static method as strings, along
 * with the exact parameter types, and hands them to invoke. invoke does nothing unless the running
 * distribution is the client. invokeClient then loads the class by name, finds the public method
 * and calls it with no receiver. Because the client classes appear only as strings, they are
 * resolved only at call time and only on the client.
 */
package com.alsator.network;

import com.alsator.data.TimeSeriesStore;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class StatsClientHooks {

    /**
     * Shared by the stats update, handheld state and freight manifest hooks, while each history
     * hook names its own class inline.
     */
    private static final String CLIENT_PACKET_HANDLER = "com.alsator.client.ClientPacketHandler";
    private static final String CLIENT_COG_HANDLER = "com.alsator.client.ClientCogHandler";

    private StatsClientHooks() {
    }

    public static void handleStatsUpdate(BlockPos pos, TimeSeriesStore store) {
        // The Class array must match the target method's declared parameter types exactly, or
        // getMethod finds nothing and the call is skipped without notice.
        invoke(CLIENT_PACKET_HANDLER, "handleStatsUpdate",
                new Class<?>[]{BlockPos.class, TimeSeriesStore.class}, pos, store);
    }

    public static void openCogDashboard(TimeSeriesStore store) {
        invoke(CLIENT_COG_HANDLER, "openDashboard",
                new Class<?>[]{TimeSeriesStore.class}, store);
    }

    public static void handleHandheldState(HandheldStatePacket payload) {
        invoke(CLIENT_PACKET_HANDLER, "handleHandheldState",
                new Class<?>[]{HandheldStatePacket.class}, payload);
    }

    public static void handleFreightManifestClipboardState(
            BlockPos stationPos,
            com.alsator.train.manifest.FreightManifest manifest,
            com.alsator.train.manifest.FreightStationCargoView cargo,
            com.alsator.train.manifest.DeliveryOrderBoardView boardView,
            boolean editable,
            boolean canSubmitToCommunity) {
        // The boolean.class entries match primitive parameters, and Method.invoke unboxes the
        // Boolean values that the varargs array boxed.
        invoke(CLIENT_PACKET_HANDLER, "handleFreightManifestClipboardState",
                new Class<?>[]{BlockPos.class, com.alsator.train.manifest.FreightManifest.class,
                        com.alsator.train.manifest.FreightStationCargoView.class,
                        com.alsator.train.manifest.DeliveryOrderBoardView.class, boolean.class, boolean.class},
                stationPos, manifest, cargo, boardView, editable, canSubmitToCommunity);
    }

    public static void handlePduHistory(BlockPos pos, int syncId, boolean anyOverVoltage,
                                        short[] historyQuarter, short[] hybridPeakDeciV,
                                        byte[] hybridLastMode) {
        // Primitive arrays are not Object[], so each one fills a single slot of the varargs list
        // instead of being spread into separate arguments.
        invoke("com.alsator.client.PduHistoryClient", "receive",
                new Class<?>[]{BlockPos.class, int.class, boolean.class, short[].class, short[].class, byte[].class},
                pos, syncId, anyOverVoltage, historyQuarter, hybridPeakDeciV, hybridLastMode);
    }

    public static void handlePowerMeterHistory(BlockPos pos, int syncId, boolean anyOverVoltage, int[] samples) {
        invoke("com.alsator.client.PowerMeterHistoryClient", "receive",
                new Class<?>[]{BlockPos.class, int.class, boolean.class, int[].class},
                pos, syncId, anyOverVoltage, samples);
    }

    public static void handleBatteryControllerHistory(BlockPos pos, int syncId, boolean anyFault,
                                                      byte[] flags, int[] soc, int[] current) {
        invoke("com.alsator.client.BatteryControllerHistoryClient", "receive",
                new Class<?>[]{BlockPos.class, int.class, boolean.class, byte[].class, int[].class, int[].class},
                pos, syncId, anyFault, flags, soc, current);
    }

    private static void invoke(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        // On a dedicated server every hook returns here, and no class is loaded by name.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        invokeClient(className, methodName, parameterTypes, args);
    }

    private static void invokeClient(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Class<?> clientClass = Class.forName(className);
            // getMethod finds only public methods, and invoke is called with a null receiver, so
            // each target must be public and static.
            Method method = clientClass.getMethod(methodName, parameterTypes);
            method.invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException exception) {
            // This is reached for reflective failures other than a missing class or method, such
            // as IllegalAccessException or an InvocationTargetException wrapping something the
            // client method threw. A missing class or method is caught above and ignored, so that
            // hook simply does nothing.
            throw new IllegalStateException("Failed to invoke stats client hook " + methodName, exception);
        }
    }
}
