/*
 * Handles a player right-clicking a Create carriage entity with the Conductor's Lens. After
 * cancelling the interaction, the server gathers a snapshot of the train and writes it onto the
 * held stack. The snapshot covers name, speeds, car count, owner, navigation target or signal
 * wait, fuel ticks and cargo totals. A short action-bar summary is then built from the same
 * reading. When the carriage has no train, an empty reading overwrites whatever the lens held
 * before.
 */
package com.alsator.event;

import com.alsator.data.ConductorsLensData;
import com.alsator.item.ConductorsLensItem;
import com.alsator.train.smart.TrainIntel;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.api.contraption.storage.fluid.MountedFluidStorageWrapper;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Navigation;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Right-clicking a train contraption entity with the Conductor's Lens stores a reading of the
 * train on the item and flashes a short summary. The interaction is cancelled on both sides,
 * but only the server takes and writes the reading.
 */
@EventBusSubscriber(modid = "create_stats")
public final class ConductorsLensEvents {

    private ConductorsLensEvents() {
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // Both checks run before cancelling, so other items and other entities keep their normal
        // interaction.
        if (!(stack.getItem() instanceof ConductorsLensItem)) return;
        if (!(event.getTarget() instanceof CarriageContraptionEntity entity)) return;

        // Cancel any interaction so vanilla attack doesn't run — runs on BOTH sides.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        Level level = event.getLevel();
        // The client stops after cancelling, so only the server reads the train and writes the
        // stack.
        if (level.isClientSide()) return;

        Player player = event.getEntity();
        Carriage carriage = entity.getCarriage();
        Train train = carriage == null ? null : carriage.train;
        if (train == null) {
            ConductorsLensData.write(stack, ConductorsLensData.Reading.empty());
            player.displayClientMessage(
                    Component.translatable("message.create_stats.conductors_lens.no_train").withStyle(ChatFormatting.GRAY),
                    true);
            return;
        }

        ConductorsLensData.Reading reading = readTrain(level, train);
        ConductorsLensData.write(stack, reading);
        player.displayClientMessage(buildChatSummary(reading), true);
    }

    /** Snapshot of the train. Destination is {@link GlobalStation} with a public {@code name} field. */
    private static ConductorsLensData.Reading readTrain(Level level, Train train) {
        String name = train.name == null ? "Train" : train.name.getString();
        // Abs makes reversing trains read positive. The factor of 20 treats the value as per tick,
        // at Minecraft's 20 ticks per second, so 0.5 becomes 10.0 m/s.
        float speedMps = (float) Math.abs(train.speed) * 20f;
        float maxSpeedMps = 0f;
        // If maxSpeed throws, the reading keeps 0 rather than failing the whole interaction.
        try { maxSpeedMps = train.maxSpeed() * 20f; } catch (RuntimeException ignored) {}
        int cars = train.carriages == null ? 0 : train.carriages.size();
        String ownerName = ownerName(level, train.owner);

        String destination = "";
        // -1 marks a distance that is not known.
        double toDestination = -1;
        boolean waitingForSignal = false;
        double toSignal = -1;
        Navigation nav = train.navigation;
        if (nav != null) {
            // The distance is copied whenever navigation exists, even when there is no
            // destination, so consumers should check the destination name rather than the
            // distance.
            toDestination = nav.distanceToDestination;
            if (nav.destination != null) destination = nav.destination.name == null ? "" : nav.destination.name;
            if (nav.waitingForSignal != null) {
                waitingForSignal = true;
                toSignal = nav.distanceToSignal;
            }
        }

        int fuelTicks = train.fuelTicks;

        int itemCount = 0;
        int fluidMb = 0;
        Map<String, Integer> itemTotals = new HashMap<>();
        Map<String, Integer> fluidTotals = new HashMap<>();
        if (train.carriages != null) {
            // One try covers every carriage, so a failure partway keeps the counts gathered so far
            // and drops the rest.
            try {
                for (Carriage c : train.carriages) {
                    if (c.storage == null) continue;
                    IItemHandlerModifiable items = c.storage.getMountedItems();
                    for (int i = 0; i < items.getSlots(); i++) {
                        ItemStack s = items.getStackInSlot(i);
                        if (!s.isEmpty()) {
                            itemCount += s.getCount();
                            // Totals are keyed by display name, so equal-named stacks add up
                            // across slots and carriages. The total that largest picks out is the
                            // one reported.
                            itemTotals.merge(s.getHoverName().getString(), s.getCount(), Integer::sum);
                        }
                    }
                    MountedFluidStorageWrapper fluids = c.storage.getFluids();
                    for (int i = 0; i < fluids.getTanks(); i++) {
                        FluidStack s = fluids.getFluidInTank(i);
                        if (!s.isEmpty()) {
                            fluidMb += s.getAmount();
                            fluidTotals.merge(fluidName(s), s.getAmount(), Integer::sum);
                        }
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // Game time stamps when the reading was taken.
        return new ConductorsLensData.Reading(
                level.getGameTime(), name, speedMps, maxSpeedMps, cars, ownerName, destination,
                toDestination, waitingForSignal, toSignal, fuelTicks,
                itemCount, largest(itemTotals), fluidMb, largest(fluidTotals));
    }

    /**
     * Uses the registry path with underscores turned into spaces, dropping the namespace. An
     * unregistered fluid is labelled "fluid".
     */
    private static String fluidName(FluidStack s) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(s.getFluid());
        return id == null ? "fluid" : id.getPath().replace('_', ' ');
    }

    /**
     * Returns the key with the highest total. Ties go to whichever entry the HashMap yields first.
     * An empty map gives "".
     */
    private static String largest(Map<String, Integer> m) {
        String best = "";
        int count = -1;
        for (Map.Entry<String, Integer> e : m.entrySet()) {
            if (e.getValue() > count) { count = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    /**
     * Tries the server's profile cache for a player name. Otherwise it falls back to the first 8
     * characters of the UUID string, which is its first hex group. A null owner gives "".
     */
    private static String ownerName(Level level, UUID owner) {
        if (owner == null) return "";
        MinecraftServer server = level.getServer();
        if (server != null) {
            var cache = server.getProfileCache();
            if (cache != null) {
                Optional<GameProfile> p = cache.get(owner);
                if (p.isPresent()) return p.get().getName();
            }
        }
        return owner.toString().substring(0, 8);
    }

    /** Short chat flash on read. */
    private static Component buildChatSummary(ConductorsLensData.Reading r) {
        Component trainName = Component.literal(r.trainName()).withStyle(ChatFormatting.GOLD);
        if (r.waitingForSignal()) {
            return Component.translatable("message.create_stats.conductors_lens.reading_signal",
                    trainName, TrainIntel.distance(r.distanceToSignal()));
        }
        Component speed = Component.literal(String.format("%.1f m/s", r.speedMps())).withStyle(ChatFormatting.AQUA);
        if (!r.hasDestination()) {
            return Component.translatable("message.create_stats.conductors_lens.reading_no_dest",
                    trainName, speed);
        }
        Component dest = Component.literal(r.destinationName()).withStyle(ChatFormatting.YELLOW);
        return Component.translatable("message.create_stats.conductors_lens.reading",
                trainName, speed, dest, TrainIntel.distance(r.distanceToDestination()));
    }
}
