/*
 * Forwards dispatch board calls to client classes that are named only as strings and reached by
 * reflection, so this class holds no compile-time reference to them. Each public method packs its
 * arguments with an exact parameter-type array and goes through invoke, which does nothing outside
 * the client distribution.
 */
package com.alsator.network;

import com.alsator.train.manifest.DeliveryOrderBoardView;
import com.alsator.train.manifest.FreightManifest;
import com.alsator.train.manifest.FreightStationCargoView;
import com.alsator.train.manifest.FreightStationLink;
import com.alsator.train.manifest.StationTrainRoster;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public final class DispatchBoardClientHooks {

    private static final String CLIENT_SCREEN_HELPER = "com.alsator.client.ClientScreenHelper";
    private static final String CLIENT_PACKET_HANDLER = "com.alsator.client.ClientPacketHandler";

    private DispatchBoardClientHooks() {
    }

    public static void openDispatchBoard(BlockPos pos, FreightStationLink link, FreightManifest manifest,
                                         FreightStationCargoView cargoView, DeliveryOrderBoardView deliveryOrderBoard,
                                         StationTrainRoster stationRoster, boolean canDispatch) {
        // canDispatch is boxed by the varargs call and unboxed by Method.invoke to match
        // boolean.class.
        invoke(CLIENT_SCREEN_HELPER, "openDispatchBoard",
                new Class<?>[]{BlockPos.class, FreightStationLink.class, FreightManifest.class,
                        FreightStationCargoView.class, DeliveryOrderBoardView.class, StationTrainRoster.class, boolean.class},
                pos, link, manifest, cargoView, deliveryOrderBoard, stationRoster, canDispatch);
    }

    public static void handleDispatchBoardState(BlockPos pos, FreightManifest manifest,
                                                FreightStationCargoView cargoView,
                                                DeliveryOrderBoardView deliveryOrderBoard,
                                                StationTrainRoster stationRoster) {
        // The Class array must match the target signature exactly. Any mismatch surfaces as
        // NoSuchMethodException, and the call is then dropped without notice.
        invoke(CLIENT_PACKET_HANDLER, "handleDispatchBoardState",
                new Class<?>[]{BlockPos.class, FreightManifest.class, FreightStationCargoView.class,
                        DeliveryOrderBoardView.class, StationTrainRoster.class},
                pos, manifest, cargoView, deliveryOrderBoard, stationRoster);
    }

    private static void invoke(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        // On a dedicated server this returns before any class lookup, so the client classes are
        // never loaded there.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        invokeClient(className, methodName, parameterTypes, args);
    }

    private static void invokeClient(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            // The receiver is null, so the target must be a public static method.
            Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            // A missing client hook class or method is silently skipped.
        } catch (ReflectiveOperationException e) {
            // Other reflective failures are rethrown unchecked with the method name. This includes
            // an exception thrown inside the hook itself, which arrives wrapped in
            // InvocationTargetException.
            throw new IllegalStateException("Failed to invoke dispatch board client hook " + methodName, e);
        }
    }
}
