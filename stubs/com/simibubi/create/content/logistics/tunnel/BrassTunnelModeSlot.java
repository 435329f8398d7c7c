// Stands in for Create's com.simibubi.create.content.logistics.tunnel.BrassTunnelModeSlot.
package com.simibubi.create.content.logistics.tunnel;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import net.minecraft.world.phys.Vec3;

public class BrassTunnelModeSlot extends ValueBoxTransform.Sided {

    @Override
    protected Vec3 getSouthLocation() {
        return new Vec3(0.5, 0.875, 0.9);
    }
}
