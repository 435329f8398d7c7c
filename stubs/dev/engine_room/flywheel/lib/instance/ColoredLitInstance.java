// Stands in for Flywheel's dev.engine_room.flywheel.lib.instance.ColoredLitInstance.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public abstract class ColoredLitInstance<I extends ColoredLitInstance<I>> extends AbstractInstance implements FlatLit<I> {

    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;
    public int light;

    protected ColoredLitInstance(InstanceType<?> type) {
        super(type);
    }

    @SuppressWarnings("unchecked")
    protected I self() {
        return (I) this;
    }

    @Override
    public I light(int packedLight) {
        this.light = packedLight;
        return self();
    }

    public I colorArgb(int argb) {
        return color(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    public I colorRgb(int rgb) {
        return color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0xFF);
    }

    public I color(int red, int green, int blue, int alpha) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        this.alpha = (byte) alpha;
        return self();
    }

    public I color(float red, float green, float blue) {
        return color((int) (red * 255), (int) (green * 255), (int) (blue * 255), 255);
    }
}
