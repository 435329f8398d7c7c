/*
 * Takes a photograph from the frame just drawn. take reads the main colour target on the render
 * thread, then, on a background thread, saves the centre square as a PNG under <gameDir>/cine_photos
 * when the target wants a file, and for maps squares the frame down to the print's size, matches it
 * to the map palette with dithering and sends it tile by tile (CinePhotoPacket, one job number per
 * photo) to the server, which prints the maps. folder names the photo folder.
 */
package com.alsator.cinecam.client;

import com.alsator.CreateStats;
import com.alsator.cinecam.core.FilmFormat;
import com.alsator.cinecam.core.MapPalette;
import com.alsator.cinecam.core.PhotoPrint;
import com.alsator.cinecam.net.CinePhotoPacket;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.BufferUtils;

import static org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glPixelStorei;
import static org.lwjgl.opengl.GL11.glReadPixels;
import static org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;

/** A still from the lens: a PNG file, map tiles for the server, or both. */
final class CinePhotoTaker {
    /** Directory name under the game directory, beside the films' folder. */
    static final String FOLDER = "cine_photos";
    /** Numbers the photos of this session, so the server can tell one print's tiles from the next. */
    private static int jobs;

    private CinePhotoTaker() {
    }

    /** Where the photos go. */
    static Path folder(Minecraft mc) {
        return mc.gameDirectory.toPath().resolve(FOLDER);
    }

    /**
     * Photographs the main target for the camera at {@code camera}: a file, maps of
     * {@code side} by {@code side} tiles, or both, as {@code target} says.
     */
    static void take(Minecraft mc, BlockPos camera, PhotoPrint.Target target, int side, String title,
            int[] paletteRgb, byte[] paletteIds) {
        RenderTarget main = mc.getMainRenderTarget();
        int w = main.width, h = main.height;
        int[] argb = read(main, w, h);
        int job = ++jobs;
        int s = PhotoPrint.clampSide(side);
        CompletableFuture.runAsync(() -> {
            if (target.file()) save(mc, argb, w, h, title);
            if (!target.maps()) return;
            int size = PhotoPrint.pixelsFor(s);
            byte[] codes = MapPalette.quantize(MapPalette.squareDown(argb, w, h, size), size, paletteRgb, paletteIds, true);
            // Tiles go out row by row from the client thread; tile 0 opens the job on the server.
            mc.execute(() -> {
                for (int row = 0; row < s; row++) {
                    for (int col = 0; col < s; col++) {
                        PacketDistributor.sendToServer(new CinePhotoPacket(camera, job, row * s + col, s,
                                PhotoPrint.tile(codes, s, row, col)));
                    }
                }
            });
        }, Util.backgroundExecutor()).exceptionally(e -> {
            CreateStats.LOGGER.warn("Cine Camera: the photograph could not be printed or saved", e);
            return null;
        });
    }

    /** The target's pixels as opaque ARGB, top row first. */
    private static int[] read(RenderTarget main, int w, int h) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(w * h * 4);
        glBindFramebuffer(GL_READ_FRAMEBUFFER, main.frameBufferId);
        glPixelStorei(GL_PACK_ALIGNMENT, 4);
        glReadPixels(0, 0, w, h, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            // GL's rows run bottom up.
            int from = (h - 1 - y) * w * 4;
            for (int x = 0; x < w; x++) {
                int i = from + x * 4;
                argb[y * w + x] = 0xFF000000 | (rgba.get(i) & 255) << 16 | (rgba.get(i + 1) & 255) << 8
                        | rgba.get(i + 2) & 255;
            }
        }
        return argb;
    }

    /** Saves the frame's centre square, named by time and title like the films. */
    private static void save(Minecraft mc, int[] argb, int w, int h, String title) {
        int side = Math.min(w, h), sx = (w - side) / 2, sy = (h - side) / 2;
        try (NativeImage image = new NativeImage(side, side, false)) {
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    int c = argb[(sy + y) * w + sx + x];
                    // NativeImage takes ABGR.
                    image.setPixelRGBA(x, y, 0xFF000000 | (c & 255) << 16 | (c & 0xFF00) | (c >> 16 & 255));
                }
            }
            Path dir = folder(mc);
            Files.createDirectories(dir);
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
            String name = FilmFormat.fileSafe(title);
            String base = name.isEmpty() ? stamp : stamp + "_" + name;
            Path file = dir.resolve(base + ".png");
            for (int i = 2; Files.exists(file); i++) file = dir.resolve(base + "_" + i + ".png");
            image.writeToFile(file);
            CreateStats.LOGGER.info("Cine Camera: photo saved to {}", file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
