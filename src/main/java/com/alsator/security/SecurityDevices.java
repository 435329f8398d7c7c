/*
 * Resolves a block entity to a SecurityDevice view: the block entity itself if it implements the
 * interface, otherwise the first adapter that returns non-null. The adapters sit in a
 * copy-on-write list, so the loop in of walks a stable snapshot even if register inserts
 * meanwhile. The built-in door adapter is added in the static initializer, and later registrations
 * go in front of it, so they can claim a block before it does.
 */
package com.alsator.security;

import com.alsator.power.SecurityDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * What counts as a security device.
 *
 * <p>A block entity is one if it implements {@link SecurityDevice} itself, or
 * if a registered adapter recognises it. The built-in adapter covers this mod's
 * doors.
 */
public final class SecurityDevices {
    private SecurityDevices() {
    }

    /** Recognises a block entity as a device, or returns null. */
    public interface Adapter extends Function<BlockEntity, SecurityDevice> {
    }

    private static final List<Adapter> ADAPTERS = new CopyOnWriteArrayList<>();

    static {
        ADAPTERS.add(SecurityDevices::adaptGenericDoor);
    }

    /** Adds an adapter, asked before the ones already registered. */
    public static void register(Adapter adapter) {
        // Inserted at index 0, so the latest registration is asked first and the built-in door
        // adapter always last; a null adapter is ignored.
        if (adapter != null) ADAPTERS.add(0, adapter);
    }

    public static SecurityDevice of(BlockEntity be) {
        if (be == null) return null;
        // A block entity that implements SecurityDevice is never passed to the adapters.
        if (be instanceof SecurityDevice device) return device;
        for (Adapter adapter : ADAPTERS) {
            SecurityDevice found = adapter.apply(be);
            if (found != null) return found;
        }
        return null;
    }

    public static boolean isDevice(BlockEntity be) {
        return of(be) != null;
    }

    /**
     * This mod's doors, active while their OPEN property is set.
     */
    private static SecurityDevice adaptGenericDoor(BlockEntity be) {
        BlockState state = be.getBlockState();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matches by registry id: namespace create_stats and a path ending in "door". Any other
        // block gets null from this adapter.
        if (!"create_stats".equals(id.getNamespace()) || !id.getPath().endsWith("door")) return null;
        // A door block without the OPEN property counts as closed.
        boolean open = state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN);
        // The name and the open state are read once here, so the returned device keeps reporting
        // the state from the time of the call.
        MutableComponent name = state.getBlock().getName();
        return new SecurityDevice() {
            @Override
            public DeviceClass deviceClass() {
                return DeviceClass.DOOR;
            }

            @Override
            public Component deviceName() {
                return name;
            }

            @Override
            public DeviceState deviceState() {
                return open ? DeviceState.ACTIVE : DeviceState.IDLE;
            }
        };
    }
}
