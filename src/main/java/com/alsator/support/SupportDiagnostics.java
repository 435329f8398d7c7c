package com.alsator.support;

import com.alsator.ModConfiguration;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Collectors for the support report.
 *
 * <p>Every collector builds a plain list of lines under its own section header. Collectors catch
 * their own failures and write a {@code !} marker line into the report itself, so a partial report
 * is visibly partial rather than an exception nobody saw.</p>
 */
public final class SupportDiagnostics {
    /** Reach used to find the block the player is looking at. */
    private static final double LOOK_DISTANCE = 24.0D;

    /** At most this many matched log entries ride along in one report. */
    private static final int LOG_TAIL_LIMIT = 60;

    /** How much of the end of {@code logs/latest.log} is searched. */
    private static final long LOG_WINDOW_BYTES = 4L << 20;

    /** Filename stamp - sorts lexicographically in time order. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private SupportDiagnostics() {
    }

    // ---------------------------------------------------------------- the exports

    /** Starts a new section: a blank line, then the title. */
    private static void header(List<String> lines, String title) {
        lines.add("");
        lines.add("== " + title + " ==");
    }

    /** Minecraft, mod and Java versions, and the running server's details. */
    public static List<String> environment() {
        List<String> lines = new ArrayList<>();
        header(lines, "Environment");
        try {
            lines.add("Minecraft: " + SharedConstants.getCurrentVersion().getName());
            lines.add("create_stats: " + modVersion("create_stats"));
            lines.add("create: " + modVersion("create"));
            lines.add("neoforge: " + modVersion("neoforge"));
            lines.add("Java: " + System.getProperty("java.version") + " ("
                    + System.getProperty("os.name") + ")");
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                lines.add("Server: " + (server.isDedicatedServer() ? "dedicated" : "integrated")
                        + ", online-mode=" + server.usesAuthentication()
                        + ", players=" + server.getPlayerCount() + "/" + server.getMaxPlayers());
                lines.add("Mean tick: "
                        + String.format("%.2f ms", server.getCurrentSmoothedTickTime()));
            }
            lines.add("Mods loaded: " + ModList.get().getMods().size());
        } catch (RuntimeException error) {
            // A diagnostic that throws mid-collection would lose every line above it.
            lines.add("! environment collection failed: " + error);
        }
        return lines;
    }

    private static String modVersion(String id) {
        return ModList.get().getModContainerById(id)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("<not installed>");
    }

    /** Installed mods whose id or version mentions Create. */
    public static List<String> createAddons() {
        List<String> lines = new ArrayList<>();
        header(lines, "Create ecosystem");
        try {
            List<String> addons = ModList.get().getMods().stream()
                    .map(info -> info.getModId() + " " + info.getVersion())
                    .filter(text -> text.contains("create") || text.contains("Create"))
                    .sorted()
                    .toList();
            if (addons.isEmpty()) {
                lines.add("<none detected>");
            } else {
                addons.forEach(lines::add);
            }
        } catch (RuntimeException error) {
            lines.add("! add-on scan failed: " + error);
        }
        return lines;
    }

    /**
     * Every configurable value, read from the registered spec itself.
     *
     * <p>Values come from {@code Common.class.getFields()}, so a new config value is exported the
     * moment it is added, with nothing to register in two places.</p>
     */
    public static List<String> configDump() {
        List<String> lines = new ArrayList<>();
        header(lines, "Config (common, effective values)");
        try {
            for (Field field : ModConfiguration.Common.class.getFields()) {
                if (field.get(ModConfiguration.COMMON) instanceof ModConfigSpec.ConfigValue<?> value) {
                    Object current;
                    try {
                        current = value.get();
                    } catch (RuntimeException ignored) {
                        // Record an unreadable value rather than poisoning the whole dump.
                        current = "<unreadable: " + ignored.getClass().getSimpleName() + ">";
                    }
                    lines.add("  " + field.getName() + " = " + current);
                }
            }
            lines.subList(2, lines.size()).sort(Comparator.naturalOrder());
        } catch (ReflectiveOperationException | RuntimeException error) {
            lines.add("! config dump failed: " + error);
        }
        return lines;
    }

    /**
     * What the player is looking at.
     *
     * <p>The block's identity is always reported. The block entity's saved data is reported for
     * create_stats's own blocks; for other mods' blocks it is withheld when {@code tierOne} is
     * set.</p>
     */
    public static List<String> lookedAtBlockEntity(ServerPlayer player, boolean tierOne) {
        List<String> lines = new ArrayList<>();
        header(lines, "Looked-at block");
        try {
            HitResult hit = player.pick(LOOK_DISTANCE, 0.0F, false);
            if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
                lines.add("<not looking at a block within " + (int) LOOK_DISTANCE + " blocks>");
                return lines;
            }
            ServerLevel level = player.serverLevel();
            BlockPos pos = blockHit.getBlockPos();
            BlockState state = level.getBlockState(pos);
            lines.add("Position: " + pos.toShortString() + " in " + level.dimension().location());
            lines.add("Block: " + BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            lines.add("State: " + state);
            lines.add("Face: " + blockHit.getDirection());

            BlockEntity entity = level.getBlockEntity(pos);
            if (entity == null) {
                lines.add("BlockEntity: <none>");
                return lines;
            }
            lines.add("BlockEntity: " + entity.getClass().getName());

            ResourceLocation typeKey = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType());
            boolean ours = typeKey != null && "create_stats".equals(typeKey.getNamespace());
            if (tierOne && !ours) {
                lines.add("<data withheld: not a create_stats block, needs Tier 1>");
                return lines;
            }

            // The full saved record, one SNBT line per report line.
            CompoundTag tag = entity.saveWithoutMetadata(level.registryAccess());
            for (String line : NbtUtils.structureToSnbt(tag).split("\n")) {
                lines.add("  " + line);
            }
        } catch (RuntimeException error) {
            lines.add("! block entity dump failed: " + error);
        }
        return lines;
    }

    /**
     * create_stats's block entities within {@code chunkRadius} loaded chunks around the player:
     * counts per type, then the positions of the first 40.
     */
    public static List<String> nearbyBlockEntities(ServerPlayer player, int chunkRadius) {
        List<String> lines = new ArrayList<>();
        header(lines, "create_stats block entities within " + chunkRadius + " chunks");
        try {
            ServerLevel level = player.serverLevel();
            int centreX = player.chunkPosition().x;
            int centreZ = player.chunkPosition().z;
            Map<String, Integer> counts = new HashMap<>();
            List<String> detail = new ArrayList<>();
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(centreX + dx, centreZ + dz);
                    if (chunk == null) {
                        continue; // not loaded; never force a load for a report
                    }
                    for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                        BlockEntity entity = entry.getValue();
                        ResourceLocation typeKey = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType());
                        if (typeKey == null || !"create_stats".equals(typeKey.getNamespace())) {
                            continue;
                        }
                        counts.merge(typeKey.getPath(), 1, Integer::sum);
                        if (detail.size() < 40) { // the per-entity list is capped; the counts never are
                            detail.add("  " + typeKey.getPath() + " @ " + entry.getKey().toShortString());
                        }
                    }
                }
            }
            if (counts.isEmpty()) {
                lines.add("<none loaded>");
                return lines;
            }
            counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .forEach(count -> lines.add("  " + count.getValue() + "x " + count.getKey()));
            lines.add("-- positions (first " + detail.size() + ") --");
            lines.addAll(detail);
        } catch (RuntimeException error) {
            lines.add("! block entity scan failed: " + error);
        }
        return lines;
    }

    /**
     * The relevant tail of {@code logs/latest.log}.
     *
     * <p>"Relevant" means warnings, errors and exceptions that mention create_stats. Only the last
     * {@value #LOG_WINDOW_BYTES} bytes of the file are searched.</p>
     */
    public static List<String> recentLogLines() {
        List<String> lines = new ArrayList<>();
        header(lines, "Recent create_stats log entries");
        Path log = Paths.get("logs", "latest.log");
        try {
            if (!Files.isReadable(log)) {
                lines.add("<logs/latest.log not readable from the server working directory>");
                return lines;
            }
            SupportLogTail.Result result = SupportLogTail.read(
                    log, LOG_WINDOW_BYTES, LOG_TAIL_LIMIT,
                    "create_stats", "createstats", "Create: Stats & Power");
            lines.addAll(result.notes());
            if (result.matches().isEmpty()) {
                lines.add("<no warnings or errors found>");
            } else {
                lines.addAll(result.matches());
            }
        } catch (IOException | RuntimeException error) {
            lines.add("! log read failed: " + error);
        }
        return lines;
    }

    // ---------------------------------------------------------------- bundles

    /** The head of a full report: environment, add-ons, looked-at block, nearby block entities and config. */
    public static List<String> fullReportHead(ServerPlayer asker, boolean tierOne) {
        List<String> lines = new ArrayList<>();
        lines.add("create_stats support report");
        lines.add("Generated " + LocalDateTime.now() + " for " + asker.getGameProfile().getName());
        lines.addAll(environment());
        lines.addAll(createAddons());
        lines.addAll(lookedAtBlockEntity(asker, tierOne));
        lines.addAll(nearbyBlockEntities(asker, 2));
        lines.addAll(configDump());
        return lines;
    }

    /** Write a bundle to {@code create_stats/support/} and return where it went. */
    public static Path writeBundle(List<String> lines) throws IOException {
        Path dir = Paths.get("create_stats", "support");
        Files.createDirectories(dir);
        Path file = dir.resolve("support_report_" + LocalDateTime.now().format(STAMP) + ".txt");
        Files.write(file, lines, StandardCharsets.UTF_8);
        return file;
    }
}
