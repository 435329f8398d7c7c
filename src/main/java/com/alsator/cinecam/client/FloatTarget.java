/*
 * A colour-only render target whose texture format is chosen by the caller. The plain constructor
 * makes a half-float RGBA image for the focus pull's passes, which must hold distances and blur
 * weights beyond 0..1; its flag turns on linear filtering for an image that is sampled at another
 * size. bytes makes a one-byte-per-pixel image for the recorder's NV12 readback. createBuffers
 * replaces Minecraft's RGBA8 setup; resize, bindWrite and destroyBuffers are the host's own.
 */
package com.alsator.cinecam.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RED;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glTexImage2D;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_R8;
import static org.lwjgl.opengl.GL30.GL_RGBA16F;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;

/** An off-screen colour image in a float or byte format, without depth. */
final class FloatTarget extends RenderTarget {
    private final int internalFormat, format, type;

    /** A half-float RGBA target; {@code linear} filters it when sampled, otherwise nearest. */
    FloatTarget(int width, int height, boolean linear) {
        this(width, height, GL_RGBA16F, GL_RGBA, GL_FLOAT, linear ? GL_LINEAR : GL_NEAREST);
    }

    private FloatTarget(int width, int height, int internalFormat, int format, int type, int filter) {
        super(false);
        this.internalFormat = internalFormat;
        this.format = format;
        this.type = type;
        this.filterMode = filter;
        createBuffers(width, height, Minecraft.ON_OSX);
    }

    /** An 8-bit single-channel target, one byte per pixel, read back with GL_RED. */
    static FloatTarget bytes(int width, int height) {
        return new FloatTarget(width, height, GL_R8, GL_RED, GL_UNSIGNED_BYTE, GL_NEAREST);
    }

    @Override
    public void createBuffers(int width, int height, boolean clearError) {
        // Sizes as the host's own targets keep them; the viewport set by bindWrite covers it all.
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
        frameBufferId = glGenFramebuffers();
        colorTextureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, colorTextureId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filterMode);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filterMode);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (java.nio.ByteBuffer) null);
        glBindTexture(GL_TEXTURE_2D, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTextureId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // A fresh image starts cleared, as the host's targets do.
        clear(clearError);
    }
}
