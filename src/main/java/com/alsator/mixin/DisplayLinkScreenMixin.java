/*
 * Extends Create's display link screen with two controls for diesel-related sources: a
 * single/multi structure toggle and a fuel reserve type selector. Init reads the starting values
 * from the link's source config and adds each button only when the source qualifies. Tick
 * refreshes the labels, clicks update the local source config and send a packet to the server, and
 * onClose sends the final values again. Redirects in initGathererOptions and tick let the screen
 * resolve a target in another dimension or in an unloaded area from the target dimension and type
 * id stored on the link block entity.
 */
package com.alsator.mixin;

import com.alsator.client.DieselMultiblockOutlineClientHandler;
import com.alsator.compat.DieselCompatHelper;
import com.alsator.display.DisplayLinkDimensionExtension;
import com.alsator.network.DisplayLinkDieselFuelReservePacket;
import com.alsator.network.DisplayLinkDieselModePacket;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplayTarget;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkScreen;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DisplayLinkScreen.class, remap = false)
public abstract class DisplayLinkScreenMixin extends AbstractSimiScreen {

    /**
     * tryParse returns null for a malformed id, which is why the preview helper null-checks this
     * before comparing.
     */
    @Unique
    private static final ResourceLocation CREATE_STATS_STATS_PANEL_TARGET =
            ResourceLocation.tryParse("create_stats:stats_panel");

    /**
     * The link being edited; every config read, source lookup and packet position goes through it.
     */
    @Shadow private DisplayLinkBlockEntity blockEntity;

    /**
     * Null means the feature is absent on this screen; tick and onClose test for null before
     * touching it.
     */
    @Unique private Button createStats$dieselModeButton;
    @Unique private Button createStats$fuelReserveButton;
    /**
     * True means multi-structure mode; seeded in init and flipped by each click.
     */
    @Unique private boolean createStats$dieselModeMulti;
    /**
     * Fuel type id; unknown values, including this default, show as "Auto" in the label.
     */
    @Unique private String createStats$fuelReserveType = "auto";

    protected DisplayLinkScreenMixin() {
        super(Component.empty());
    }

    /**
     * Runs at the end of init. Because init can run again on the same screen, both buttons are
     * rebuilt or cleared each time.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void createStats$addDieselModeButton(CallbackInfo ci) {
        // Null when the link has no level or nothing sits at the source position.
        BlockEntity sourceBE = createStats$getSourceBE();
        boolean isDiesel = DieselCompatHelper.isDieselEngineBlockEntity(sourceBE);
        // The saved config alone is enough, so a reserve setting stays editable even when the
        // source block entity no longer matches.
        boolean hasFuelReserveSource = DieselCompatHelper.isFuelReserveCandidate(sourceBE)
                || DieselCompatHelper.hasFuelReserveConfig(blockEntity.getSourceConfig());

        // Clearing both fields keeps a later init from leaving stale buttons for tick and onClose
        // to update or send.
        if (!isDiesel && !hasFuelReserveSource) {
            createStats$dieselModeButton = null;
            createStats$fuelReserveButton = null;
            return;
        }

        // Button rows are 16 high with a 2-pixel gap; with guiTop 40 the rows sit at y 127 and
        // 145.
        int row1Y = this.guiTop + 87;
        int row2Y = row1Y + 18;

        if (isDiesel) {
            // The mode comes from the stored config, with the source block entity passed in as
            // well.
            createStats$dieselModeMulti = DieselCompatHelper.isMultiStructureMode(
                    blockEntity.getSourceConfig(), sourceBE);

            createStats$dieselModeButton = Button.builder(
                    createStats$dieselModeLabel(),
                    button -> createStats$toggleDieselMode()
            ).bounds(this.guiLeft + 61, row1Y, 135, 16).build();
            this.addRenderableWidget(createStats$dieselModeButton);

            if (createStats$dieselModeMulti) {
                // When the screen opens already in multi mode, the structure outline is shown for
                // 80 right away.
                DieselMultiblockOutlineClientHandler.showFor(sourceBE, 80);
            }
        } else {
            createStats$dieselModeButton = null;
        }

        // Without a diesel button, the fuel button moves up to the first row so no empty row is
        // left.
        int fuelReserveY = isDiesel ? row2Y : row1Y;
        if (hasFuelReserveSource) {
            createStats$fuelReserveType = DieselCompatHelper.getFuelReserveType(
                    blockEntity.getSourceConfig(), sourceBE);

            createStats$fuelReserveButton = Button.builder(
                    createStats$fuelReserveLabel(),
                    button -> createStats$cycleFuelReserve()
            ).bounds(this.guiLeft + 61, fuelReserveY, 135, 16).build();
            this.addRenderableWidget(createStats$fuelReserveButton);
        } else {
            createStats$fuelReserveButton = null;
        }
    }

    /**
     * Labels are rebuilt every tick because the multi-mode label depends on game time, which
     * drives the spinner.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void createStats$animateDieselModeButton(CallbackInfo ci) {
        if (createStats$dieselModeButton != null) {
            createStats$dieselModeButton.setMessage(createStats$dieselModeLabel());
        }
        if (createStats$fuelReserveButton != null) {
            createStats$fuelReserveButton.setMessage(createStats$fuelReserveLabel());
        }
    }

    /**
     * Sends the current values again on close, but only for controls that were shown, so other
     * screens send nothing.
     */
    @Inject(method = "onClose", at = @At("TAIL"))
    private void createStats$persistDieselModeOnClose(CallbackInfo ci) {
        if (createStats$dieselModeButton != null) {
            createStats$sendDieselMode();
        }
        if (createStats$fuelReserveButton != null) {
            createStats$sendFuelReserveMode();
        }
    }

    /**
     * Replaces Create's DisplayTarget lookup so a target the client can't resolve may still yield
     * a target from stored data.
     */
    @Redirect(
            method = "initGathererOptions",
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/api/behaviour/display/DisplayTarget;"
                            + "get(Lnet/minecraft/world/level/LevelAccessor;"
                            + "Lnet/minecraft/core/BlockPos;)"
                            + "Lcom/simibubi/create/api/behaviour/display/DisplayTarget;")
    )
    private DisplayTarget createStats$getStoredTargetFallback(LevelAccessor level, BlockPos pos) {
        // A target found the normal way is always returned unchanged.
        DisplayTarget target = DisplayTarget.get(level, pos);
        if (target != null) {
            return target;
        }

        // Without a Level or the dimension extension there is no stored data, so the original null
        // is kept.
        if (!(level instanceof Level currentLevel) || !(blockEntity instanceof DisplayLinkDimensionExtension extension)) {
            return target;
        }

        ResourceLocation targetDimension = extension.createStats$getTargetDimension();
        ResourceLocation currentDimension = currentLevel.dimension().location();
        // A null stored dimension counts as same-dimension.
        boolean isCrossDimension = targetDimension != null && !targetDimension.equals(currentDimension);

        // A loaded target in this dimension that has no display target stays unresolved.
        if (!isCrossDimension && currentLevel.isLoaded(pos)) {
            return null;
        }

        // The link's already-known activeTarget takes priority over a lookup by type id.
        if (blockEntity.activeTarget != null) {
            return blockEntity.activeTarget;
        }

        ResourceLocation targetTypeId = extension.createStats$getTargetTypeId();
        // With no stored type id the target stays unresolved.
        return targetTypeId == null ? null : DisplayTarget.get(targetTypeId);
    }

    /**
     * Only the second getBlockState call in initGathererOptions (ordinal 1) is replaced; both
     * redirects share one helper.
     */
    @Redirect(
            method = "initGathererOptions",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;"
                            + "getBlockState(Lnet/minecraft/core/BlockPos;)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;",
                    ordinal = 1)
    )
    private BlockState createStats$getCrossDimensionalTargetPreviewState(ClientLevel level, BlockPos pos) {
        return createStats$getTargetPreviewState(level, pos);
    }

    /**
     * The same replacement for the second getBlockState call in tick, so the preview doesn't
     * change between init and later ticks.
     */
    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientLevel;"
                            + "getBlockState(Lnet/minecraft/core/BlockPos;)"
                            + "Lnet/minecraft/world/level/block/state/BlockState;",
                    ordinal = 1)
    )
    private BlockState createStats$getCrossDimensionalTickTargetState(ClientLevel level, BlockPos pos) {
        return createStats$getTargetPreviewState(level, pos);
    }

    /**
     * Substitutes the stats panel's default state when the target can't be read from the client
     * level. For example, a link in one dimension pointing at create_stats:stats_panel in another
     * returns the panel state instead of what the client level holds at pos.
     */
    @Unique
    private BlockState createStats$getTargetPreviewState(ClientLevel level, BlockPos pos) {
        BlockState currentState = level.getBlockState(pos);

        if (!(blockEntity instanceof DisplayLinkDimensionExtension extension)) {
            return currentState;
        }

        ResourceLocation targetDimension = extension.createStats$getTargetDimension();
        ResourceLocation currentDimension = level.dimension().location();
        boolean isCrossDimension = targetDimension != null && !targetDimension.equals(currentDimension);

        // A loaded position in the same dimension is read directly.
        if (!isCrossDimension && level.isLoaded(pos)) {
            return currentState;
        }

        ResourceLocation targetTypeId = extension.createStats$getTargetTypeId();
        if (CREATE_STATS_STATS_PANEL_TARGET != null
                && CREATE_STATS_STATS_PANEL_TARGET.equals(targetTypeId)) {
            return ModBlocks.STATS_DISPLAY_PANEL.get().defaultBlockState();
        }

        // Other target types keep whatever the client level reports.
        return currentState;
    }

    /**
     * Updates the local source config and the server in the same click, so reading the config back
     * on this client agrees with what was sent.
     */
    @Unique
    private void createStats$toggleDieselMode() {
        createStats$dieselModeMulti = !createStats$dieselModeMulti;
        DieselCompatHelper.setMultiStructureMode(blockEntity.getSourceConfig(), createStats$dieselModeMulti);
        createStats$sendDieselMode();

        BlockEntity sourceBE = createStats$getSourceBE();
        // The outline is shown only when switching into multi mode, and for 100 instead of the 80
        // used at init.
        if (createStats$dieselModeMulti && sourceBE != null) {
            DieselMultiblockOutlineClientHandler.showFor(sourceBE, 100);
        }

        if (createStats$dieselModeButton != null) {
            createStats$dieselModeButton.setMessage(createStats$dieselModeLabel());
        }
    }

    @Unique
    private void createStats$sendDieselMode() {
        // Carries the link's own position and the flag; the packet does not include the source
        // position.
        PacketDistributor.sendToServer(new DisplayLinkDieselModePacket(
                blockEntity.getBlockPos(), createStats$dieselModeMulti));
    }

    @Unique
    private void createStats$cycleFuelReserve() {
        // The next type comes from DieselCompatHelper, so the cycle order lives there.
        createStats$fuelReserveType = DieselCompatHelper.nextFuelReserveType(createStats$fuelReserveType);
        DieselCompatHelper.setFuelReserveMode(
                blockEntity.getSourceConfig(),
                !"off".equals(createStats$fuelReserveType),
                createStats$fuelReserveType);
        createStats$sendFuelReserveMode();

        if (createStats$fuelReserveButton != null) {
            createStats$fuelReserveButton.setMessage(createStats$fuelReserveLabel());
        }
    }

    @Unique
    private void createStats$sendFuelReserveMode() {
        // Uses the same enabled rule as cycleFuelReserve so the server and the local config agree.
        PacketDistributor.sendToServer(new DisplayLinkDieselFuelReservePacket(
                blockEntity.getBlockPos(),
                !"off".equals(createStats$fuelReserveType),
                createStats$fuelReserveType));
    }

    @Unique
    private Component createStats$dieselModeLabel() {
        // Single mode gets a plain label; multi mode adds a spinner that advances every 6 game
        // ticks.
        if (!createStats$dieselModeMulti) {
            return Component.literal("Diesel Mode: Single");
        }

        String[] spinner = { "|", "/", "-", "\\" };
        long time = blockEntity.getLevel() != null ? blockEntity.getLevel().getGameTime() : 0L;
        // For example, time 25 gives 25/6 = 4 and 4 % 4 = 0, so "|"; time 30 gives 5 % 4 = 1, so
        // "/". A full turn takes 24 ticks, and with no level time stays 0 and the spinner stands
        // still.
        String animation = spinner[(int) ((time / 6L) % spinner.length)];
        return Component.literal("Diesel Mode: Multi " + animation);
    }

    @Unique
    private Component createStats$fuelReserveLabel() {
        // Any unrecognised id, including "auto", falls through to "Auto".
        String label = switch (createStats$fuelReserveType) {
            case "diesel" -> "Diesel";
            case "gasoline" -> "Gasoline";
            case "biodiesel" -> "Biodiesel";
            case "ethanol" -> "Ethanol";
            case "plantoil" -> "Plant Oil";
            case "off" -> "Off";
            default -> "Auto";
        };
        return Component.literal("Fuel Reserve: " + label);
    }

    @Unique
    private BlockEntity createStats$getSourceBE() {
        net.minecraft.world.level.Level level = blockEntity.getLevel();
        if (level == null) {
            return null;
        }
        // The source block entity is looked up in the link's own level at the link's source
        // position.
        return level.getBlockEntity(blockEntity.getSourcePosition());
    }
}
