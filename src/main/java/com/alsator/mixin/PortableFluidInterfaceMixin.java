/*
 * On the server, when a train carriage docks at a portable fluid interface, the interface's
 * exposed fluid handler is wrapped in a ManifestAwareFluidHandler tied to this block entity and
 * the carriage entity. When transfer stops, the interface position is reported to
 * ManifestUnloadTracker.
 */
package com.alsator.mixin;

import com.alsator.train.manifest.ManifestAwareFluidHandler;
import com.alsator.train.manifest.ManifestUnloadTracker;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity", remap = false)
public abstract class PortableFluidInterfaceMixin {

    @Shadow
    protected IFluidHandler capability;

    /**
     * Runs at the end of startTransferringTo, after Create has set up capability for this
     * transfer.
     */
    @Inject(method = "startTransferringTo", at = @At("TAIL"))
    private void createStats$wrapWithManifestLimits(Contraption contraption, float arrivalSpeed, CallbackInfo ci) {
        BlockEntity be = (BlockEntity) (Object) this;
        // Client copies keep Create's plain handler; manifest limits exist only on the server.
        if (!(be.getLevel() instanceof ServerLevel)) {
            return;
        }

        // Non-train contraptions are left unwrapped.
        if (!(contraption.entity instanceof CarriageContraptionEntity cce)) {
            return;
        }

        if (capability == null) {
            return;
        }

        // Replaces the shadowed field, so later reads of capability get the wrapper around the
        // original handler.
        capability = new ManifestAwareFluidHandler(capability, be, cce);
    }

    /**
     * At HEAD, so the tracker is notified before the rest of stopTransferring runs.
     */
    @Inject(method = "stopTransferring", at = @At("HEAD"))
    private void createStats$onStopTransfer(CallbackInfo ci) {
        ManifestUnloadTracker.onInterfaceDisconnect(((BlockEntity) (Object) this).getBlockPos());
    }
}
