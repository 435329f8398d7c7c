/*
 * Builds the tuner's station list for a candidate position by collecting Sightings, each a mob id
 * plus a distance, from three sources. The first is the offsets from StationSurvey.samples. The
 * second is the nearest points of nearby structures that override spawns. The third is fixed
 * additions for cats, phantoms and pillagers. StationSurvey.merge collapses these into one station
 * per id at the smallest radius notch. Each station is then mapped to a TunerStation with its
 * entity's description key, a kHz label and a category colour. Only chunks already loaded are
 * read, so unloaded ground contributes nothing.
 */
package com.alsator.repeller;

import com.alsator.tuner.TunerStation;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSpawnOverride;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The server's half of surveying: turns a candidate's surroundings into the
 * {@code List<TunerStation>} the handheld tunes against. Samples points
 * around the centre and nearby structure bounds, asks vanilla's spawn
 * queries what could spawn there, and merges the results per frequency,
 * with the given extra frequency forced in.
 */
public final class RepellerStations {

    /**
     * The survey reaches 64 blocks, matching both the outermost sample band and the point past
     * which StationSurvey.notchReaching gives 0.
     */
    public static final int SURVEY_RADIUS = 64;

    /** Bounds the distance-ordered structure point search. */
    static final int MAX_PIECES = 160;

    private RepellerStations() {
    }

    /**
     * Surveys round a candidate. {@code extraId} is guaranteed to come back
     * as a station even when nothing would spawn there.
     */
    public static List<TunerStation> survey(ServerLevel level, BlockPos centre, String extraId) {
        List<StationSurvey.Sighting> sightings = new ArrayList<>();
        StructureManager structures = level.structureManager();
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // These are the middle of the centre block, used as the reference point for
        // structure-point distances.
        double cxp = centre.getX() + 0.5;
        double cyp = centre.getY() + 0.5;
        double czp = centre.getZ() + 0.5;
        String catId = RepellerFrequencies.idOf(EntityType.CAT);

        for (int[] offset : StationSurvey.samples(SURVEY_RADIUS)) {
            BlockPos pos = centre.offset(offset[0], offset[1], offset[2]);
            if (!sampleable(level, pos)) {
                continue;
            }
            // Sample distance comes straight from the integer offset; for example, offset (3, 4,
            // 0) gives 5.
            double distance = Math.sqrt(offset[0] * (double) offset[0]
                    + offset[1] * (double) offset[1]
                    + offset[2] * (double) offset[2]);
            sightAt(level, structures, generator, pos, distance, sightings);
            // Cats spawn in overworld villages.
            if (level.dimension() == Level.OVERWORLD && level.isVillage(pos)) {
                sightings.add(new StationSurvey.Sighting(catId, distance));
            }
        }
        // Points inside nearby structures, whose spawn overrides the samples may miss.
        for (BlockPos pos : structurePoints(level, structures, centre, cxp, cyp, czp)) {
            if (sampleable(level, pos)) {
                // Structure points are measured from the centre block's middle to the middle of
                // the point's block, whereas sample distances use the raw offsets.
                double d = Math.sqrt(pos.distToCenterSqr(cxp, cyp, czp));
                sightAt(level, structures, generator, pos, d, sightings);
            }
        }
        // Phantoms spawn around the player rather than at a point.
        if (level.dimension() == Level.OVERWORLD
                && level.dimensionType().hasSkyLight()
                && level.getGameRules().getBoolean(GameRules.RULE_DOINSOMNIA)) {
            // Distance 0 puts phantoms at notchReaching(0), the smallest notch, wherever the
            // samples land.
            sightings.add(new StationSurvey.Sighting(
                    RepellerFrequencies.idOf(EntityType.PHANTOM), 0.0));
        }
        // Patrols spawn in the overworld unless the biome excludes them.
        if (level.dimension() == Level.OVERWORLD
                && level.getGameRules().getBoolean(GameRules.RULE_DO_PATROL_SPAWNING)
                && !level.getBiome(centre).is(BiomeTags.WITHOUT_PATROL_SPAWNS)) {
            sightings.add(new StationSurvey.Sighting(
                    RepellerFrequencies.idOf(EntityType.PILLAGER), 0.0));
        }

        // Phantom is the only column id, so only its station comes back with column set.
        List<StationSurvey.Station> stations = StationSurvey.merge(sightings,
                RepellerFrequencies.table(), extraId,
                Set.of(RepellerFrequencies.idOf(EntityType.PHANTOM)));

        List<TunerStation> reply = new ArrayList<>(stations.size());
        for (StationSurvey.Station s : stations) {
            EntityType<?> type = RepellerFrequencies.typeOf(s.id());
            // Ids that RepellerFrequencies cannot map to an entity type are dropped from the
            // reply, and that includes extraId.
            if (type == null) {
                continue;
            }
            // The tenths value is formatted by FrequencyTable and given a kHz suffix, and the
            // column flag is sent as 1 or 0.
            reply.add(new TunerStation(
                    s.id(),
                    type.getDescriptionId(),
                    FrequencyTable.format(s.tenths()) + " kHz",
                    "entity:" + s.id(),
                    colourOf(type.getCategory()),
                    s.minRadius(),
                    s.column() ? 1 : 0,
                    s.tenths()));
        }
        return reply;
    }

    /**
     * The badge colour of a mob category, as opaque ARGB.
     */
    public static int colourOf(MobCategory category) {
        // The alpha byte is FF in every case. MISC, and any category not listed, falls back to
        // grey.
        return switch (category) {
            case MONSTER -> 0xFFC8553D;
            case CREATURE -> 0xFF6FAF4E;
            case AMBIENT -> 0xFF9A8FB0;
            case AXOLOTLS -> 0xFFE08FB0;
            case UNDERGROUND_WATER_CREATURE -> 0xFF3FB6A8;
            case WATER_CREATURE -> 0xFF3D8BC8;
            case WATER_AMBIENT -> 0xFF62B0E0;
            default -> 0xFFB0B0B0;
        };
    }

    private static boolean sampleable(ServerLevel level, BlockPos pos) {
        // Y must lie in [minBuildHeight, maxBuildHeight) and the chunk must already be loaded.
        // getChunkNow does not load or generate chunks, so surveying never forces one in.
        return pos.getY() >= level.getMinBuildHeight()
                && pos.getY() < level.getMaxBuildHeight()
                && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** Records every mob vanilla could spawn at one point, for each category but MISC. */
    private static void sightAt(ServerLevel level, StructureManager structures,
                                ChunkGenerator generator, BlockPos pos, double distance,
                                List<StationSurvey.Sighting> out) {
        Holder<Biome> biome = level.getBiome(pos);
        for (MobCategory category : MobCategory.values()) {
            // MISC is skipped, so its spawns never become sightings.
            if (category == MobCategory.MISC) {
                continue;
            }
            WeightedRandomList<MobSpawnSettings.SpawnerData> list = null;
            // Inside nether fortress bounds the fortress's monster override applies.
            if (NaturalSpawner.isInNetherFortressBounds(pos, level, category, structures)) {
                @SuppressWarnings("deprecation")
                var registry = structures.registryAccess().registryOrThrow(Registries.STRUCTURE);
                Structure fortress = registry.getOrThrow(BuiltinStructures.FORTRESS);
                StructureSpawnOverride override = fortress.spawnOverrides().get(MobCategory.MONSTER);
                if (override != null) {
                    list = override.spawns();
                }
            }
            // If no fortress override applied, the generator's list for the biome and any
            // structures at the point is used.
            if (list == null) {
                list = generator.getMobsAt(biome, structures, category, pos);
            }
            // Through the same event the spawner fires, so mods editing the list affect the survey too.
            for (MobSpawnSettings.SpawnerData data : EventHooks.getPotentialSpawns(level, category, pos, list).unwrap()) {
                // Every spawn entry adds a sighting, even when an id repeats. merge later keeps
                // only the smallest notch per id.
                out.add(new StationSurvey.Sighting(
                        RepellerFrequencies.idOf(data.type), distance));
            }
        }
    }

    /**
     * Points inside structures with spawn overrides near the centre: the
     * nearest point of each start's box (and of each piece's box when any
     * override is per piece), sorted by distance, capped and deduplicated
     * per start.
     */
    private static List<BlockPos> structurePoints(ServerLevel level, StructureManager structures,
                                                  BlockPos centre, double cxp, double cyp, double czp) {
        List<double[]> pieces = new ArrayList<>(); // [x, y, z, d]
        // A start is keyed by its chunk combined with the structure's identity hash, so one start
        // met through several chunks is expanded only once.
        HashSet<Long> seen = new HashSet<>();
        // Only chunks whose footprint the 64-block survey disc touches are scanned, and of those
        // only the loaded ones.
        for (long key : RepellerShape.chunksTouched(cxp, czp, SURVEY_RADIUS)) {
            // This unpacks chunkKey: the int cast keeps the low 32 bits (X), and shifting first
            // gives the high 32 bits (Z).
            int cx = (int) key;
            int cz = (int) (key >> 32);
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) {
                continue;
            }
            for (Map.Entry<Structure, LongSet> entry : chunk.getAllReferences().entrySet()) {
                Structure structure = entry.getKey();
                // Structures with no spawn overrides cannot change what spawns, so they add no
                // points.
                if (structure.spawnOverrides().isEmpty()) {
                    continue;
                }
                boolean perPiece = false;
                for (StructureSpawnOverride override : structure.spawnOverrides().values()) {
                    // If any override in the structure bounds by PIECE, every piece box is sampled
                    // as well as the whole start box.
                    perPiece |= override.boundingBox() == StructureSpawnOverride.BoundingBoxType.PIECE;
                }
                final boolean fPerPiece = perPiece;
                structures.fillStartsForStructure(structure, entry.getValue(), start -> {
                    // A start spanning several chunks is reported once per chunk.
                    if (!seen.add(start.getChunkPos().toLong() * 31 + System.identityHashCode(structure))) {
                        return;
                    }
                    if (fPerPiece) {
                        for (StructurePiece piece : start.getPieces()) {
                            nearest(piece.getBoundingBox(), cxp, cyp, czp, SURVEY_RADIUS, pieces);
                        }
                    }
                    nearest(start.getBoundingBox(), cxp, cyp, czp, SURVEY_RADIUS, pieces);
                });
            }
        }
        // Sorting by ascending distance means the cap below keeps the nearest points.
        pieces.sort((a, b) -> Double.compare(a[3], b[3]));
        List<BlockPos> out = new ArrayList<>();
        // At most MAX_PIECES points are passed on, each turned into the block that contains it.
        for (int i = 0; i < pieces.size() && out.size() < MAX_PIECES; i++) {
            out.add(BlockPos.containing(pieces.get(i)[0], pieces.get(i)[1], pieces.get(i)[2]));
        }
        return out;
    }

    /** Adds the box's point nearest the centre as (x, y, z, d) if within range. */
    private static void nearest(BoundingBox box,
                                double cx, double cy, double cz, int radius, List<double[]> out) {
        // Each axis clamps the centre into the box's span of block middles, giving the box point
        // nearest the centre. A centre inside the box yields itself at distance 0. For example,
        // with x from 10 to 20 and a centre at x 30, the result is 20.5.
        double x = Math.max(box.minX() + 0.5, Math.min(box.maxX() + 0.5, cx));
        double y = Math.max(box.minY() + 0.5, Math.min(box.maxY() + 0.5, cy));
        double z = Math.max(box.minZ() + 0.5, Math.min(box.maxZ() + 0.5, cz));
        double d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz));
        // Points beyond the survey radius are dropped, so distant structures add nothing.
        if (d <= radius) {
            out.add(new double[]{x, y, z, d});
        }
    }
}
