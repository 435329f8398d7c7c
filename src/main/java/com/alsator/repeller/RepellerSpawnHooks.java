/*
 * Three server listeners veto spawns that fall inside a repeller volume keyed to the spawning
 * type, and credit that volume's repelled counter. Each one first checks RepellerIndex.anyActive,
 * then fetches the dimension's SpawnIndex and skips empty ones. Next it asks find for the first
 * matching entry at the spawn point. Placement checks cover natural and chunk-generation spawns,
 * finalize also covers patrols, and phantoms are judged at the player's own position.
 */
package com.alsator.repeller;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;

/**
 * Vanilla's spawn gates, sealed where a live repel volume covers the spawn
 * point. Every hook here does the same two things: ask whether the spawn
 * point is inside a live repel volume for the type, and if so make the
 * attempt fail and credit the device.
 */
@EventBusSubscriber(modid = "create_stats")
public final class RepellerSpawnHooks {

    /** Ticks since rest from which a phantom attempt is counted as repelled. */
    private static final int INSOMNIA_TICKS = 72000;

    private RepellerSpawnHooks() {
    }

    @SubscribeEvent
    public static void onPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (!RepellerIndex.anyActive()) {
            return;
        }
        MobSpawnType spawnType = event.getSpawnType();
        // Spawner, spawn-egg, command and all other spawn types pass through untouched.
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION) {
            return;
        }
        SpawnIndex index = RepellerIndex.of(event.getLevel().getLevel().dimension());
        if (index.isEmpty()) {
            return;
        }
        BlockPos pos = event.getPos();
        SpawnIndex.Entry entry = index.find(event.getEntityType(),
                pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (entry == null) {
            return;
        }
        // Always fail the check, but only credit the device when the spawn
        // would otherwise have passed.
        event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
        if (event.getDefaultResult()) {
            entry.repelled().incrementAndGet();
        }
    }

    @SubscribeEvent
    public static void onFinalize(FinalizeSpawnEvent event) {
        if (!RepellerIndex.anyActive()) {
            return;
        }
        MobSpawnType spawnType = event.getSpawnType();
        // Unlike the placement check, PATROL spawns are also caught at this stage.
        if (spawnType != MobSpawnType.NATURAL
                && spawnType != MobSpawnType.CHUNK_GENERATION
                && spawnType != MobSpawnType.PATROL) {
            return;
        }
        SpawnIndex index = RepellerIndex.of(event.getLevel().getLevel().dimension());
        if (index.isEmpty()) {
            return;
        }
        SpawnIndex.Entry entry = index.find(event.getEntity().getType(),
                event.getX(), event.getY(), event.getZ());
        if (entry == null) {
            return;
        }
        // Both the spawn-cancel flag and the event's own cancel flag are set. The counter is
        // bumped every time, with no default-result test like the one in onPlacementCheck.
        event.setSpawnCancelled(true);
        event.setCanceled(true);
        entry.repelled().incrementAndGet();
    }

    @SubscribeEvent
    public static void onPhantoms(PlayerSpawnPhantomsEvent event) {
        if (!RepellerIndex.anyActive() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SpawnIndex index = RepellerIndex.of(player.serverLevel().dimension());
        if (index.isEmpty()) {
            return;
        }
        SpawnIndex.Entry entry = index.find(EntityType.PHANTOM,
                player.getX(), player.getY(), player.getZ());
        if (entry == null) {
            return;
        }
        // The phantom attempt is denied whenever the player stands in a phantom-keyed volume. It
        // is credited only once the player's time-since-rest stat reaches INSOMNIA_TICKS; for
        // example, a player at 50000 ticks is denied without any credit.
        event.setResult(PlayerSpawnPhantomsEvent.Result.DENY);
        if (player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST)) >= INSOMNIA_TICKS) {
            entry.repelled().incrementAndGet();
        }
    }
}
