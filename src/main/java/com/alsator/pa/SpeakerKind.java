package com.alsator.pa;

/**
 * The two transducers a builder can place, and their physical character.
 *
 * <table>
 *   <caption>Speaker vs. Megaphone</caption>
 *   <tr><th></th><th>Speaker</th><th>Megaphone</th></tr>
 *   <tr><td>Reach</td><td>64 blocks</td><td>32 blocks</td></tr>
 *   <tr><td>Vertical half-height</td><td>8 blocks</td><td>8 blocks</td></tr>
 *   <tr><td>Draw</td><td>cheap</td><td>~1.5× the cost</td></tr>
 * </table>
 */
public enum SpeakerKind {

    SPEAKER("speaker", 64, 4),

    MEGAPHONE("megaphone", 32, 6);

    public static final int HALF_HEIGHT = 8;

    private final String serializedName;
    private final int range;
    private final int idleDraw;

    SpeakerKind(String serializedName, int range, int idleDraw) {
        this.serializedName = serializedName;
        this.range = range;
        this.idleDraw = idleDraw;
    }

    /** The resource-location-friendly name. */
    public String getSerializedName() {
        return serializedName;
    }

    /** Horizontal reach in blocks. */
    public int range() {
        return range;
    }

    /** Vertical reach in blocks. */
    public int halfHeight() {
        return HALF_HEIGHT;
    }

    /** Steady FE draw. */
    public int idleDrawFe() {
        return idleDraw;
    }

    /** FE buffer: 400 ticks of idle draw. */
    public int bufferFe() {
        return idleDraw * 400;
    }

    /** Looks a kind up by its serialized name, falling back to {@link #SPEAKER}. */
    public static SpeakerKind byName(String name) {
        for (SpeakerKind kind : values()) if (kind.serializedName.equals(name)) return kind;
        return SPEAKER;
    }
}
