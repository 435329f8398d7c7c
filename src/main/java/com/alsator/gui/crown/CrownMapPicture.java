/*
 * Builds a 1024 by 1024 pixel ground picture of a 64 by 64 chunk square, plus a half-size copy,
 * and registers both as dynamic textures under ids unique to each instance. accept stores the
 * server's chunk samples and guesses and marks those chunks dirty. refresh composes at most
 * CHUNKS_A_FRAME dirty chunks, then uploads both textures. JourneyMap day tiles are read once on a
 * background thread and handed over through two volatile fields; when tiles are found, every chunk
 * is marked dirty so the tiles get layered in. close releases the textures, after which refresh
 * does nothing.
 */
package com.alsator.gui.crown;

import com.alsator.chunkloader.core.CrownRegion;
import com.alsator.chunkloader.map.CrownGuess;
import com.alsator.chunkloader.map.CrownSampleShade;
import com.alsator.chunkloader.map.JourneyMapPaths;
import com.alsator.chunkloader.net.CrownMapDataPacket;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The picture the map is drawn of: a 64 by 64 chunk square at sixteen pixels to the chunk, with
 * JourneyMap's tiles laid over it where there are any.
 *
 * <ul>
 *   <li>Full picture: {@code 1024} by {@code 1024}.
 *   <li>Half picture: each two by two block of the full picture averaged into one pixel.
 * </ul>
 *
 * <p>The picture is rewritten a limited number of chunks a frame.
 */
@OnlyIn(Dist.CLIENT)
final class CrownMapPicture implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("create_stats/crown_map");
    /** The side of the picture, in blocks, and therefore the side of the area it covers. */
    static final int BLOCKS = 1024;
    /** The chunks the picture covers along one side. */
    private static final int CHUNKS = BLOCKS / 16;
    /** The inner square of the picture, in pixels; everything outside of it is dulled. */
    private static final int REGION0 = 256;
    /**
     * Exclusive end of the inner square; with REGION0 it spans pixels 256 to 767 on both axes, the
     * middle half of each side.
     */
    private static final int REGION1 = 768;
    /** The most chunks re-drawn in one frame, which keeps the frame cheap. */
    static final int CHUNKS_A_FRAME = 1024;

    /**
     * Incremented for each picture, so each registers its textures under ids no earlier picture
     * used.
     */
    private static int serial;

    /**
     * Chunk coordinates of the picture's first column and row; incoming chunk positions are
     * shifted by these to picture indices.
     */
    private final int chunkX0;
    private final int chunkZ0;

    /**
     * Sixty-four sample bytes per chunk, starting at the chunk index times 64 and laid out as
     * CrownSampleShade.index places them; a zero byte gives no sample colour.
     */
    private final byte[] samples = new byte[CHUNKS * CHUNKS * 64];
    /**
     * Whether a chunk's samples have arrived; until they do, compose ignores that chunk's bytes in
     * samples.
     */
    private final boolean[] sampled = new boolean[CHUNKS * CHUNKS];
    /**
     * One guess byte per chunk; zero selects the default ground colour in compose.
     */
    private final byte[] guesses = new byte[CHUNKS * CHUNKS];
    /**
     * JourneyMap terrain as ARGB pixels of the full picture, row-major, or null when none was
     * found; only refresh sets it.
     */
    private int[] journeyMap;
    /**
     * Set once the background result has been adopted, so it is taken only once.
     */
    private boolean journeyMapLooked;
    /**
     * Chunk indices, z times 64 plus x, still waiting to be composed.
     */
    private final BitSet dirty = new BitSet(CHUNKS * CHUNKS);

    private final NativeImage full = new NativeImage(BLOCKS, BLOCKS, true);
    private final NativeImage half = new NativeImage(BLOCKS / 2, BLOCKS / 2, true);
    private final DynamicTexture fullTexture;
    private final DynamicTexture halfTexture;
    final ResourceLocation fullId;
    final ResourceLocation halfId;

    /** Handed back by the thread reading JourneyMap's tiles, and read once on the render thread. */
    private volatile int[] arrived;
    /**
     * Becomes true when the background read is over, whether it failed or not; refresh polls it.
     */
    private volatile boolean arrivedLooked;
    private boolean closed;

    CrownMapPicture(int chunkX0, int chunkZ0) {
        this.chunkX0 = chunkX0;
        this.chunkZ0 = chunkZ0;

        int serial = ++CrownMapPicture.serial;

        fullId = ResourceLocation.fromNamespaceAndPath("create_stats", "dynamic/crown_map_ground_" + serial);
        halfId = ResourceLocation.fromNamespaceAndPath("create_stats", "dynamic/crown_map_ground_half_" + serial);
        fullTexture = new DynamicTexture(full);
        halfTexture = new DynamicTexture(half);

        var minecraft = Minecraft.getInstance();

        minecraft.getTextureManager().register(fullId, fullTexture);
        minecraft.getTextureManager().register(halfId, halfTexture);

        // Every chunk starts dirty, so the first refreshes paint the whole picture even before any
        // data arrives.
        dirty.set(0, CHUNKS * CHUNKS);

        // Started last, once the textures exist; only refresh reads its result.
        startJourneyMap(minecraft);
    }

    boolean hasJourneyMap() {
        return journeyMap != null;
    }

    boolean journeyMapLooked() {
        return journeyMapLooked;
    }

    void accept(CrownMapDataPacket packet) {
        long[] coordinates = packet.sampleChunks();

        for (int k = 0; k < coordinates.length; k++) {
            // Packed positions are unpacked by CrownRegion and made relative, and chunks outside
            // the 64 by 64 square are skipped; with chunkX0 of -32, chunk x 10 lands in column 42.
            int x = CrownRegion.x(coordinates[k]) - chunkX0;
            int z = CrownRegion.z(coordinates[k]) - chunkZ0;

            if (x < 0 || z < 0 || x >= CHUNKS || z >= CHUNKS) {
                continue;
            }

            int i = z * CHUNKS + x;
            // Chunk k's 64 bytes sit at k times 64 in the packet and are copied into this chunk's
            // slot.
            System.arraycopy(packet.samples(), k * 64, samples, i * 64, 64);
            sampled[i] = true;
            dirty.set(i);
        }

        // The guesses form a guessW by guessH row-major grid whose first cell is chunk (guessX,
        // guessZ); cells outside the square are dropped.
        for (int y = 0; y < packet.guessH(); y++) {
            for (int x = 0; x < packet.guessW(); x++) {
                int cx = packet.guessX() + x - chunkX0;
                int cz = packet.guessZ() + y - chunkZ0;

                if (cx < 0 || cz < 0 || cx >= CHUNKS || cz >= CHUNKS) {
                    continue;
                }

                guesses[cz * CHUNKS + cx] = packet.guesses()[y * packet.guessW() + x];
                dirty.set(cz * CHUNKS + cx);
            }
        }
    }

    /** Re-draws some of the picture, and any of JourneyMap's terrain that arrived since last time. */
    void refresh() {
        if (closed) {
            return;
        }

        // The background result is adopted once. A found map dirties every chunk so all are
        // redrawn with it, while a null one changes nothing.
        if (!journeyMapLooked && arrivedLooked) {
            journeyMapLooked = true;
            journeyMap = arrived;

            if (journeyMap != null) {
                dirty.set(0, CHUNKS * CHUNKS);
            }
        }

        // When nothing is dirty, no upload happens either.
        if (dirty.isEmpty()) {
            return;
        }

        // At 1024 chunks a frame, the 4096 chunks of a full redraw take four refreshes; clearing i
        // after compose is fine because the next search starts past it.
        for (int i = dirty.nextSetBit(0), done = 0; i >= 0 && done < CHUNKS_A_FRAME; done++,
                i = dirty.nextSetBit(i + 1)) {
            compose(i % CHUNKS, i / CHUNKS);
            dirty.clear(i);
        }

        // Both textures are uploaded whole whenever any chunk was redrawn.
        fullTexture.upload();
        halfTexture.upload();
    }

    private void compose(int cx, int cz) {
        int i = cz * CHUNKS + cx;
        // Layers, lowest first: the guess colour or a default, a nonzero sample map colour, any
        // JourneyMap pixel with nonzero alpha blended over them, then dulling outside the inner
        // square.
        int ground = guesses[i] == 0 ? 0xFFD6BE96 : CrownGuess.argb(guesses[i]);

        for (int pz = 0; pz < 16; pz++) {
            for (int px = 0; px < 16; px++) {
                int x = cx * 16 + px;
                int z = cz * 16 + pz;
                int argb = ground;

                if (sampled[i]) {
                    // The sample byte is a packed map colour id; MapColor returns it in AABBGGRR
                    // order, hence the swap.
                    int id = samples[i * 64 + CrownSampleShade.index(px, pz)] & 0xFF;

                    if (id != 0) {
                        argb = abgrToArgb(MapColor.getColorFromPackedId(id));
                    }
                }

                if (journeyMap != null) {
                    int styled = journeyMap[z * BLOCKS + x];

                    if ((styled >>> 24) != 0) {
                        argb = over(styled, argb);
                    }
                }

                // Outside the inner square the picture is dulled.
                if (x < REGION0 || x >= REGION1 || z < REGION0 || z >= REGION1) {
                    argb = surround(argb);
                }

                // Composed in ARGB, stored in the image's ABGR order.
                full.setPixelRGBA(x, z, argbToAbgr(argb));
            }
        }

        // Each half pixel averages a 2 by 2 block of this chunk's freshly written full pixels, so
        // a 16 by 16 chunk becomes 8 by 8; the average works per byte, so channel order does not
        // matter.
        for (int pz = 0; pz < 8; pz++) {
            for (int px = 0; px < 8; px++) {
                int x = cx * 16 + px * 2;
                int z = cz * 16 + pz * 2;

                half.setPixelRGBA(x / 2, z / 2, average(
                        full.getPixelRGBA(x, z), full.getPixelRGBA(x + 1, z),
                        full.getPixelRGBA(x, z + 1), full.getPixelRGBA(x + 1, z + 1)));
            }
        }
    }

    /** Dulls a colour to a darkened, slightly blue grey. */
    static int surround(int argb) {
        // Weighted grey, darkened to 55 percent, with blue raised 4 percent and capped at 255; a
        // weighted grey of 100 gives red and green 55 and blue 57, and alpha is forced opaque.
        int grey = (int) (0.3 * ((argb >> 16) & 0xFF) + 0.59 * ((argb >> 8) & 0xFF) + 0.11
                * (argb & 0xFF));
        grey = (int) (grey * 0.55);
        return 0xFF000000 | grey << 16 | grey << 8 | Math.min(0xFF, (int) (grey * 1.04));
    }

    /** Lays a translucent ARGB colour over another one, as JourneyMap's tiles are painted on ours. */
    private static int over(int argb, int below) {
        // A fully opaque colour simply replaces the one below. Otherwise each channel is mixed by
        // alpha over 255, so red 255 at alpha 128 over red 0 gives 128, and the result is always
        // opaque.
        int alpha = argb >>> 24;

        if (alpha >= 255) {
            return argb;
        }

        int r = ((argb >> 16) & 0xFF) * alpha + ((below >> 16) & 0xFF) * (255 - alpha);
        int g = ((argb >> 8) & 0xFF) * alpha + ((below >> 8) & 0xFF) * (255 - alpha);
        int b = (argb & 0xFF) * alpha + (below & 0xFF) * (255 - alpha);

        return 0xFF000000 | r / 255 << 16 | g / 255 << 8 | b / 255;
    }

    private static int average(int a, int b, int c, int d) {
        int argb = 0;

        // Each of the four bytes is averaged separately with rounding: values 1, 2, 2 and 2 sum to
        // 7, and (7 + 2) / 4 gives 2.
        for (int shift = 0; shift < 32; shift += 8) {
            argb |= ((((a >>> shift) & 0xFF) + ((b >>> shift) & 0xFF) + ((c >>> shift) & 0xFF)
                    + ((d >>> shift) & 0xFF) + 2) / 4) << shift;
        }

        return argb;
    }

    // NativeImage and the map colours both keep their pixels in AABBGGRR order.

    static int abgrToArgb(int abgr) {
        // Swaps the first and third bytes and keeps alpha and green, so 0xFF112233 becomes
        // 0xFF332211; the swap is its own inverse, which is why argbToAbgr reuses it.
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    static int argbToAbgr(int argb) {
        return abgrToArgb(argb);
    }

    /** JourneyMap's tiles are read on a background thread. */
    private void startJourneyMap(Minecraft minecraft) {
        // Everything read needs from the client is gathered here on the calling thread, since read
        // is static and receives only these values.
        Path game = minecraft.gameDirectory.toPath();
        boolean singleplayer = minecraft.hasSingleplayerServer()
                && minecraft.getSingleplayerServer() != null;
        // The save folder name matters only in singleplayer; otherwise an empty string is passed.
        String save = singleplayer ? saveDirectory(minecraft) : "";
        ServerData data = minecraft.getCurrentServer();
        String server = JourneyMapPaths.serverFolder(
                data == null ? null : data.name,
                data == null ? null : data.ip);
        // Without a level, the overworld is assumed.
        String dimension = minecraft.level == null
                ? "minecraft:overworld"
                : minecraft.level.dimension().location().toString();
        // The picture's block origin, used to place tiles into the picture.
        int x0 = chunkX0 * 16;
        int z0 = chunkZ0 * 16;

        CompletableFuture.supplyAsync(
                () -> read(game, singleplayer, save, server, dimension, x0, z0),
                Util.backgroundExecutor()).whenComplete((map, throwable) -> {
            if (throwable != null) {
                LOG.warn("Spark Crown map: could not read JourneyMap's tiles", throwable);
            }

            // A failed read is logged and treated as no JourneyMap; arrived is written before
            // arrivedLooked, so the render thread sees the map once the flag is set.
            arrived = throwable == null ? map : null;
            arrivedLooked = true;
        });
    }

    private static String saveDirectory(Minecraft minecraft) {
        try {
            Path save = minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize();
            // The world root's last path element names the save; any failure gives an empty
            // string.
            return save.getFileName() == null ? "" : save.getFileName().toString();
        } catch (RuntimeException error) {
            return "";
        }
    }

    /** Reads JourneyMap's tiles of the picture into one ARGB array, or {@code null} where it has none. */
    private static int[] read(Path game, boolean singleplayer, String save, String server,
            String dimension, int x0, int z0) {
        // In multiplayer, the folders under journeymap/data/mp and their modification times are
        // collected for JourneyMapPaths.worldDirs; an unreadable folder is skipped, and a listing
        // that fails ends the read with null.
        Path mp = game.resolve("journeymap").resolve("data").resolve("mp");
        List<JourneyMapPaths.Folder> folders = new ArrayList<>();

        if (!singleplayer && Files.isDirectory(mp)) {
            try (Stream<Path> listed = Files.list(mp)) {
                listed.filter(path -> Files.isDirectory(path)).forEach(folder -> {
                    try {
                        folders.add(new JourneyMapPaths.Folder(folder.getFileName().toString(),
                                Files.getLastModifiedTime(folder).toMillis()));
                    } catch (IOException skipped) {
                    }
                });
            } catch (IOException error) {
                return null;
            }
        }

        Path world = null;
        String dimensionFolder = null;

        // The first candidate whose dimension folder holds a day directory is used; with no such
        // candidate, there is no JourneyMap picture.
        candidates: for (Path candidate : JourneyMapPaths.worldDirs(game, singleplayer, save,
                server, path -> Files.isDirectory(path), folders)) {
            String folder = JourneyMapPaths.dimensionFolder(dimension,
                    name -> Files.isDirectory(candidate.resolve(name)));

            if (Files.isDirectory(candidate.resolve(folder).resolve("day"))) {
                world = candidate;
                dimensionFolder = folder;
                break candidates;
            }
        }

        if (world == null) {
            return null;
        }

        int[] map = null;
        // Tiles are 512-pixel squares on JourneyMap's grid, and the picture spans tiles
        // floorDiv(x0, 512) through floorDiv(x0 + 1023, 512); an origin of -100 reads tiles -1, 0
        // and 1 along that axis.
        int size = 512;

        for (int tz = Math.floorDiv(z0, size); tz <= Math.floorDiv(z0 + BLOCKS - 1, size); tz++) {
            for (int tx = Math.floorDiv(x0, size); tx <= Math.floorDiv(x0 + BLOCKS - 1, size);
                    tx++) {
                Path path = JourneyMapPaths.dayTile(world, dimensionFolder, tx, tz);

                if (!Files.isRegularFile(path)) {
                    continue;
                }

                try (InputStream in = Files.newInputStream(path);
                     NativeImage tile = NativeImage.read(in)) {
                    // The array is made only once a tile opens, so with no tile files read returns
                    // null and hasJourneyMap stays false.
                    if (map == null) {
                        map = new int[BLOCKS * BLOCKS];
                    }

                    // Tile offset within the picture; for tile -1 with an x0 of -100, left is
                    // -412, so the tile's first 412 columns fall outside and are skipped.
                    int left = tx * size - x0;
                    int top = tz * size - z0;
                    // Larger tiles are clipped to 512. Smaller ones leave the remaining pixels
                    // unset, and zero alpha makes compose ignore them.
                    int width = Math.min(size, tile.getWidth());
                    int height = Math.min(size, tile.getHeight());

                    for (int pz = 0; pz < height; pz++) {
                        int y = top + pz;

                        if (y < 0 || y >= BLOCKS) {
                            continue;
                        }

                        for (int px = 0; px < width; px++) {
                            int x = left + px;

                            if (x < 0 || x >= BLOCKS) {
                                continue;
                            }

                            map[y * BLOCKS + x] = abgrToArgb(tile.getPixelRGBA(px, pz));
                        }
                    }
                } catch (IOException | RuntimeException error) {
                    // An unreadable tile is logged at debug level and skipped; tiles read before
                    // it stay in the map.
                    LOG.debug("Spark Crown map: JourneyMap tile {} unreadable", path, error);
                }
            }
        }

        return map;
    }

    @Override
    public void close() {
        // Closing twice does nothing more, and once closed, refresh returns at once.
        if (closed) {
            return;
        }

        closed = true;

        var minecraft = Minecraft.getInstance();

        minecraft.getTextureManager().release(fullId);
        minecraft.getTextureManager().release(halfId);
    }
}
