// Stands in for Catnip's net.createmod.catnip.theme.Color.
package net.createmod.catnip.theme;

import org.joml.Vector3f;

public class Color {

    public static final Color WHITE = new Color(0xFFFFFFFF, true);
    public static final Color BLACK = new Color(0xFF000000, true);

    protected int value;

    public Color(int r, int g, int b, int a) {
        this.value = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    public Color(int rgb) {
        this(rgb, false);
    }

    public Color(int argb, boolean hasAlpha) {
        this.value = hasAlpha ? argb : (argb | 0xFF000000);
    }

    public Color copy() {
        return new Color(value, true);
    }

    public int getRed() {
        return (value >> 16) & 0xFF;
    }

    public int getGreen() {
        return (value >> 8) & 0xFF;
    }

    public int getBlue() {
        return value & 0xFF;
    }

    public int getAlpha() {
        return (value >>> 24) & 0xFF;
    }

    public float getRedAsFloat() {
        return getRed() / 255f;
    }

    public float getGreenAsFloat() {
        return getGreen() / 255f;
    }

    public float getBlueAsFloat() {
        return getBlue() / 255f;
    }

    public float getAlphaAsFloat() {
        return getAlpha() / 255f;
    }

    public int getRGB() {
        return value;
    }

    public Vector3f asVectorF() {
        return new Vector3f(getRedAsFloat(), getGreenAsFloat(), getBlueAsFloat());
    }

    public Color setAlpha(int alpha) {
        value = (value & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
        return this;
    }

    public Color setAlpha(float alpha) {
        return setAlpha((int) (Math.max(0, Math.min(1, alpha)) * 255));
    }

    public Color scaleAlpha(float factor) {
        return setAlpha((int) (getAlpha() * Math.max(0, Math.min(1, factor))));
    }

    public Color mixWith(Color other, float weight) {
        return new Color(mixColors(value, other.value, weight), true);
    }

    public static int mixColors(int color1, int color2, float w) {
        w = Math.max(0, Math.min(1, w));
        int a1 = (color1 >>> 24) & 0xFF;
        int a2 = (color2 >>> 24) & 0xFF;
        int r = (int) (((color1 >> 16) & 0xFF) + ((((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF)) * w));
        int g = (int) (((color1 >> 8) & 0xFF) + ((((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF)) * w));
        int b = (int) ((color1 & 0xFF) + (((color2 & 0xFF) - (color1 & 0xFF)) * w));
        int a = (int) (a1 + (a2 - a1) * w);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    public static Color mixColors(Color c1, Color c2, float w) {
        return new Color(mixColors(c1.value, c2.value, w), true);
    }
}
