/*
 * Builds and draws a goggle tooltip for whichever contraption block the player's view ray hits
 * nearest, when goggles are worn and no active value box is open. render finds that target and
 * counts how many game ticks it has stayed the same. It then gathers lines from the block
 * entity's own goggle info (built with CarriedReadout flagged on), a current collector readout,
 * the train charge summary from ClientTrainCharge, and any train relocator hint. draw sizes the
 * box from those lines, keeps it on screen, and fades and slides it in using the hover count. The
 * hover count and last target key are static state carried between frames and reset by forget.
 */
package com.alsator.client.train;

import com.alsator.blockentity.CapacitorBankBE;
import com.alsator.network.TrainChargeSyncPacket;
import com.alsator.power.FeGoggle;
import com.alsator.powertrack.CurrentCollectorBE;
import com.alsator.powertrack.client.CollectorReadout;
import com.alsator.train.power.CarriedReadout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllItems;
import com.simibubi.create.api.equipment.goggles.IHaveCustomOverlayIcon;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ContraptionHandler;
import com.simibubi.create.content.contraptions.ContraptionHandlerClient;
import com.simibubi.create.content.equipment.goggles.GogglesItem;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.TrainRelocator;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBox;
import com.simibubi.create.foundation.gui.RemovedGuiUtils;
import com.simibubi.create.infrastructure.config.AllConfigs;
import com.simibubi.create.infrastructure.config.CClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.gui.element.BoxElement;
import net.createmod.catnip.gui.element.GuiGameElement;
import net.createmod.catnip.outliner.Outliner;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Goggle overlay for blocks on contraptions. Assembles one tooltip from the targeted block entity's
 * {@code addToGoggleTooltip}, a current collector's readout, and the train-wide charge of a carriage.
 */
public final class ContraptionGoggleOverlay {
    private ContraptionGoggleOverlay() {
    }

    /**
     * Game ticks spent on the same target; draw finishes its fade-in after 24 of them.
     */
    private static int hoverTicks;
    /** Level game time at which the current target was first seen. */
    private static long hoverStart;
    /**
     * Long.MIN_VALUE marks no previous target.
     */
    private static long lastTarget = Long.MIN_VALUE;

    private record Target(AbstractContraptionEntity entity, BlockPos localPos) {
    }

    /** Draws the tooltip for the targeted contraption block. {@code true} when drawn. */
    public static boolean render(GuiGraphics graphics, DeltaTracker tracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.options.hideGui
            || minecraft.gameMode == null
            || minecraft.gameMode.getPlayerMode() == GameType.SPECTATOR
            || !GogglesItem.isWearingGoggles(minecraft.player) || valueBoxOpen()) {
            forget();
            return false;
        }

        Target target = find(minecraft);
        if (target == null) {
            forget();
            return false;
        }
        // The key puts the entity id in the high 32 bits and XORs it with the packed local
        // position, so the same local block on two entities usually gets different keys.
        long key = ((long) target.entity.getId() << 32) ^ target.localPos.asLong();
        // The same target as on the last call counts the game ticks since it was first seen; any
        // change restarts the fade at zero.
        long now = minecraft.level.getGameTime();
        if (key != lastTarget) {
            hoverStart = now;
        }
        hoverTicks = (int) Math.min(Math.max(now - hoverStart, 0L), 24);
        lastTarget = key;

        boolean shift = minecraft.player.isShiftKeyDown();
        BlockEntity be = target.entity.getContraption().getBlockEntityClientSide(target.localPos);
        List<Component> tooltip = new ArrayList<>();

        // the device's own readout, with the carried flag set while it is built
        if (be instanceof IHaveGoggleInformation goggles) {
            // The flag is cleared in finally, so an exception from a device's tooltip cannot leave
            // later readouts marked as carried.
            CarriedReadout.set(true);
            try {
                goggles.addToGoggleTooltip(tooltip, shift);
            } finally {
                CarriedReadout.set(false);
            }
        }
        if (be instanceof CurrentCollectorBE) {
            CollectorReadout.carried(tooltip, target.entity, target.localPos);
        }
        // A carriage with a null trainId gets no train section. A null or expired summary is
        // handled inside appendTrain.
        if (target.entity instanceof CarriageContraptionEntity cce && cce.trainId != null) {
            TrainChargeSyncPacket.Summary summary = ClientTrainCharge.get(cce.trainId);
            appendTrain(tooltip, summary, shift, be instanceof CapacitorBankBE);
        }

        // Unlike the earlier exits, this return keeps hoverTicks and lastTarget.
        if (tooltip.isEmpty()) {
            return false;
        }

        ArrayList<Component> driving = new ArrayList<>();
        // Relocator lines are added only after other content, behind a blank line, so they never
        // make an otherwise empty tooltip show.
        if (TrainRelocator.addToTooltip(driving, shift)) {
            tooltip.add(CommonComponents.EMPTY);
            tooltip.addAll(driving);
        }

        // Devices may supply their own icon; otherwise the goggles item is shown.
        ItemStack icon = be instanceof IHaveCustomOverlayIcon custom ? custom.getIcon(shift)
            : AllItems.GOGGLES.asStack();
        draw(graphics, tracker, tooltip, icon);
        return true;
    }

    private static void forget() {
        hoverTicks = 0;
        lastTarget = Long.MIN_VALUE;
    }

    /** True while a non-passive value box outline is showing. */
    private static boolean valueBoxOpen() {
        for (var entry : Outliner.getInstance().getOutlines().values()) {
            if (entry.isAlive() && entry.getOutline() instanceof ValueBox box && !box.isPassive) {
                return true;
            }
        }
        return false;
    }

    // the nearest contraption block hit by the player's view ray
    private static @Nullable Target find(Minecraft minecraft) {
        // The search box is the ray segment's bounds grown by 16 blocks on every side, a cheap
        // filter applied before the per-entity ray trace.
        Couple<Vec3> rayInputs = ContraptionHandlerClient.getRayInputs(minecraft.player);
        Vec3 origin = rayInputs.getFirst();
        Vec3 target = rayInputs.getSecond();
        AABB searchBox = new AABB(origin, target).inflate(16);
        Target nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (var entry : ContraptionHandler.loadedContraptions.get(minecraft.level).values()) {
            // Entries whose reference yields null are skipped, as are entities without a
            // contraption.
            AbstractContraptionEntity entity = entry.get();
            if (entity == null || entity.getContraption() == null
                || !entity.getBoundingBox().intersects(searchBox)) {
                continue;
            }
            BlockHitResult hit = ContraptionHandlerClient.rayTraceContraption(origin, target, entity);
            if (hit == null) {
                continue;
            }

            // The hit location is in contraption-local space. It is converted to world space
            // before measuring from the origin, so distances on different entities can be
            // compared.
            double distance = entity.toGlobalVector(hit.getLocation(), 1).distanceTo(origin);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = new Target(entity, hit.getBlockPos());
            }
        }
        return nearest;
    }

    private static void appendTrain(List<Component> tooltip, @Nullable TrainChargeSyncPacket.Summary summary,
                                    boolean extended, boolean capacitor) {
        // A missing, expired or zero-capacity summary adds nothing.
        if (summary == null || summary.capacity() <= 0) {
            return;
        }
        // The blank separator is added only when earlier lines exist.
        if (!tooltip.isEmpty()) {
            tooltip.add(CommonComponents.EMPTY);
        }

        tooltip.add(FeGoggle.title("Train charge"));
        tooltip.add(FeGoggle.stored(summary.stored(), summary.capacity()));
        if (summary.netRate() != 0) {
            tooltip.add(FeGoggle.chargeFlow(summary.netRate()));
            // Integer seconds to full or to empty at the current rate. For example, capacity 10000
            // and stored 4000 at netRate 200 gives 30, while stored 4000 at netRate -300 gives 13.
            // A result of zero is not shown.
            int seconds = summary.netRate() > 0
                ? (summary.capacity() - summary.stored()) / summary.netRate()
                : summary.stored() / -summary.netRate();
            if (seconds > 0) {
                tooltip.add(FeGoggle.dim(summary.netRate() > 0
                    ? "Full in ~" + FeGoggle.time(seconds)
                    : "Empty in ~" + FeGoggle.time(seconds)));
            }
        }
        // lowestCar is zero-based and shown one-based, and a negative value suppresses the line.
        // The line appears when shift is held or when the target is a capacitor bank.
        if ((extended || capacitor) && summary.lowestCar() >= 0) {
            tooltip.add(FeGoggle.dim(String.format(Locale.ROOT, "Lowest: car %d at %d%%",
                summary.lowestCar() + 1, summary.lowestPct())));
        }
    }

    /** Draws the tooltip box with its icon, sliding in over the first hover ticks. */
    private static void draw(GuiGraphics graphics, DeltaTracker tracker, List<Component> tooltip,
                             ItemStack icon) {
        Minecraft minecraft = Minecraft.getInstance();
        PoseStack pose = graphics.pose();
        pose.pushPose();

        // Width is that of the widest line. Height is 8 for one line, plus 2 and 10 for each extra
        // line, so three lines give 8 + 2 + 20 = 30.
        int textWidth = 0;
        for (FormattedText line : tooltip) {
            textWidth = Math.max(textWidth, minecraft.font.width(line));
        }
        int boxHeight = 8;
        if (tooltip.size() > 1) {
            boxHeight += 2 + (tooltip.size() - 1) * 10;
        }

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        CClient config = AllConfigs.client();
        // The box starts at the screen center plus the configured offset and is pulled left or up
        // so it keeps 20 pixels from the right and bottom edges.
        int x = Math.min(screenWidth / 2 + config.overlayOffsetX.get(), screenWidth - textWidth - 20);
        int y = Math.min(screenHeight / 2 + config.overlayOffsetY.get(), screenHeight - boxHeight - 20);

        // slide rises from 0 to 1 over 24 hover ticks, smoothed by the partial tick.
        float slide = Mth.clamp((hoverTicks + tracker.getGameTimeDeltaPartialTick(false)) / 24F, 0, 1);
        boolean custom = config.overlayCustomColor.get();
        Color background = custom ? new Color(config.overlayBackgroundColor.get())
            : BoxElement.COLOR_VANILLA_BACKGROUND.scaleAlpha(.75F);
        Color border1 = custom ? new Color(config.overlayBorderColorTop.get())
            : BoxElement.COLOR_VANILLA_BORDER.getFirst().copy();
        Color border2 = custom ? new Color(config.overlayBorderColorBot.get())
            : BoxElement.COLOR_VANILLA_BORDER.getSecond().copy();

        if (slide < 1) {
            // The sideways offset eases out cubically from 8 pixels toward the sign of the X
            // offset. Adding .5 makes an offset of 0 count as positive, while -1 and below count
            // as negative. The colors fade in by the same fraction.
            pose.translate(Math.pow(1 - slide, 3) * Math.signum(config.overlayOffsetX.get() + .5F) * 8, 0, 0);
            background.scaleAlpha(slide);
            border1.scaleAlpha(slide);
            border2.scaleAlpha(slide);
        }

        // The icon sits just above the box's top-left corner at depth 450.
        GuiGameElement.of(icon).at(x + 10, y - 16, 450).render(graphics);
        RemovedGuiUtils.drawHoveringText(graphics, tooltip, x, y, screenWidth, screenHeight, -1,
            background.getRGB(), border1.getRGB(), border2.getRGB(), minecraft.font);
        // Popping restores the pose, so the slide translation does not affect later rendering.
        pose.popPose();
    }
}
