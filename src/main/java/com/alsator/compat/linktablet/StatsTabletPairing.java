/*
 * Stores and resolves a single client-side link from the tablet to a Stats Display Panel
 * controller. The link lives in static fields. On first access it is read lazily from a one-line
 * file holding the dimension, x, y and z separated by spaces; setPaired and clear update memory
 * and then write the file. resolvePairedPanel turns the stored target into a live block entity
 * only when the client is in that dimension and the position is loaded. scanNearby finds candidate
 * controllers to pick from, and every file error is swallowed.
 */
package com.alsator.compat.linktablet;

import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistent client-side pairing of the tablet to a Stats Display Panel controller.
 *
 * <p>Keyed by dimension + block position and stored in a small text file in the config directory.
 * Not synced to the server.
 */
@OnlyIn(Dist.CLIENT)
public final class StatsTabletPairing {

    /**
     * Only the dimension and position are kept; the label is rebuilt from the live panel when
     * needed.
     */
    public record Target(ResourceLocation dimension, BlockPos pos) {}

    /** Chunk radius scanned around the player when looking for displays. */
    private static final int SCAN_CHUNK_RADIUS = 6;

    /**
     * Resolved once when the class loads; save creates the missing parent folders before writing.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("create_stats").resolve("linktablet_pairing.txt");

    /**
     * null means unpaired, and the value is meaningful only once loaded is true.
     */
    private static Target paired;
    /**
     * Ensures the file is read at most once per session. setPaired and clear also set it, so a
     * later getPaired never overwrites their in-memory value with what is on disk.
     */
    private static boolean loaded;

    private StatsTabletPairing() {}

    // ── persistence ──────────────────────────────────────────────────────────────

    /** The paired display, or {@code null}. Reads the file once; a missing file is not an error. */
    public static Target getPaired() {
        if (!loaded) load();
        return paired;
    }

    public static boolean isPaired(BlockPos pos, ResourceLocation dim) {
        Target t = getPaired();
        // Position and dimension must both match, so the same coordinates in another dimension do
        // not count.
        return t != null && t.pos().equals(pos) && t.dimension().equals(dim);
    }

    /** Pairs in memory and writes through. */
    public static void setPaired(Candidate picked) {
        // immutable() ensures a mutable position passed in cannot change the stored target later.
        paired = new Target(picked.dimension(), picked.pos().immutable());
        loaded = true;
        save();
    }

    public static void clear() {
        paired = null;
        loaded = true;
        save();
    }

    // ── resolution ───────────────────────────────────────────────────────────────

    /**
     * The paired controller's block entity in the client level, or {@code null} if it isn't here
     * (other dimension, unloaded, or no longer a display).
     */
    public static StatsDisplayPanelBE resolvePairedPanel() {
        Target t = getPaired();
        ClientLevel level = Minecraft.getInstance().level;
        if (t == null || level == null) return null;
        // A target in another dimension is rejected before any lookup, since the client level
        // holds only the current one.
        if (!level.dimension().location().equals(t.dimension())) return null;
        // An unloaded position returns null here, without a block entity lookup.
        if (!level.isLoaded(t.pos())) return null;
        // The pattern match also rejects a position whose block is no longer a panel.
        return level.getBlockEntity(t.pos()) instanceof StatsDisplayPanelBE be ? be : null;
    }

    /** Label for the paired display, for "already paired" messaging. {@code null} when unresolvable. */
    public static String pairedLabel() {
        if (getPaired() == null) return null;
        StatsDisplayPanelBE panel = resolvePairedPanel();
        return panel != null ? panelLabel(panel) : null;
    }

    // ── discovery ────────────────────────────────────────────────────────────────

    /** Nearby display controllers in loaded chunks, nearest first, capped at {@code cap}. */
    public static List<Candidate> scanNearby(int cap) {
        List<Candidate> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) return out;

        ResourceLocation dim = level.dimension().location();
        Vec3 eye = player.getEyePosition();
        int pcx = player.chunkPosition().x;
        int pcz = player.chunkPosition().z;
        // Scans a (2·6+1)² = 169 chunk square centred on the player's chunk.
        for (int cx = pcx - SCAN_CHUNK_RADIUS; cx <= pcx + SCAN_CHUNK_RADIUS; cx++)
            for (int cz = pcz - SCAN_CHUNK_RADIUS; cz <= pcz + SCAN_CHUNK_RADIUS; cz++) {
                // create=false: only chunks that are already loaded.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, false);
                if (chunk == null) continue;
                for (var e : chunk.getBlockEntities().entrySet()) {
                    // Panel blocks that are not controllers are skipped, so only controllers
                    // become candidates.
                    if (!(e.getValue() instanceof StatsDisplayPanelBE be) || !be.isController()) continue;
                    BlockPos pos = e.getKey().immutable();
                    // The squared distance runs from the eyes to the block centre and is only used
                    // for ordering.
                    out.add(new Candidate(pos, dim, panelLabel(be), eye.distanceToSqr(Vec3.atCenterOf(pos))));
                }
            }

        out.sort(Comparator.comparingDouble(Candidate::distanceSq));
        // Trimming happens after the sort, so the cap keeps the nearest candidates; the copy
        // ensures the result is not a view of the longer list. A cap of 0 yields an empty list.
        if (out.size() > cap) out = new ArrayList<>(out.subList(0, cap));
        return out;
    }

    /**
     * Walks the registry in its iteration order. An inactive source is kept only while nothing has
     * been chosen yet. Each active source replaces the choice, and an active Stressometer source
     * stops the walk. e.g. [inactive A, active B, active C] picks C. The display label wins, then
     * the source type, then the fixed fallback.
     */
    private static String panelLabel(StatsDisplayPanelBE be) {
        SourceConfig first = null;
        for (SourceConfig c : be.getSourceRegistry().values()) {
            if (c == null) continue;
            if (!c.isActive()) {
                if (first == null) first = c;
                continue;
            }
            first = c;
            if ("Stressometer".equals(c.getSourceType())) break;
        }
        if (first != null) {
            String label = first.getDisplayLabel();
            if (label != null && !label.isBlank()) return label;
            String type = first.getSourceType();
            if (type != null && !type.isBlank()) return type;
        }
        return "Stats Display";
    }

    // ── file ─────────────────────────────────────────────────────────────────────

    private static void load() {
        // loaded is set first, so a failure below still stops getPaired from retrying on every
        // call.
        loaded = true;
        paired = null;
        try {
            if (!Files.isRegularFile(FILE)) return;
            String line = Files.readString(FILE).trim();
            if (line.isEmpty()) return;
            // Splitting on whitespace tolerates extra spaces; any count other than exactly four
            // fields reads as unpaired.
            String[] parts = line.split("\\s+");
            if (parts.length != 4) return;
            ResourceLocation dim = ResourceLocation.tryParse(parts[0]);
            if (dim == null) return;
            // A bad number makes parseInt throw into the catch below, leaving paired null.
            paired = new Target(dim, new BlockPos(
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        } catch (IOException | RuntimeException e) {
            // A corrupt pairing file must never take the client down; it just reads as unpaired.
            paired = null;
        }
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            if (paired == null) {
                // An empty file records that nothing is paired.
                Files.writeString(FILE, "");
            } else {
                BlockPos p = paired.pos();
                // Written in the same four-field order that load expects; a ResourceLocation
                // prints as namespace:path, with no spaces to break the split.
                Files.writeString(FILE, paired.dimension() + " " + p.getX() + " " + p.getY() + " " + p.getZ());
            }
        } catch (IOException | RuntimeException ignored) {
            // Non-fatal: pairing still works for this session.
        }
    }

    /** A scan result, with its squared distance from the player's eyes. */
    public record Candidate(BlockPos pos, ResourceLocation dimension, String label, double distanceSq) {}
}
