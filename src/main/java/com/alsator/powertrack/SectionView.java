/*
 * An immutable reading for one lamp: a state code from DEAD to COLLECTING, feeder and car counts,
 * and a flow value, plus NBT round-tripping and the two goggle lines built from it. write clamps
 * the counts to a short, and read forces every field back into range, so any tag still yields a
 * usable view.
 */
package com.alsator.powertrack;

import com.alsator.power.FeGoggle;
import com.alsator.power.FeRates;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * What one lamp of a Section Insulator is showing: the section's state and the reading behind it.
 */
public record SectionView(int state, int feeders, int cars, int flow) {

    /**
     * State codes run 0 to 3; read maps any stored byte onto them.
     */
    public static final int DEAD = 0;
    public static final int IDLE = 1;
    public static final int LIVE = 2;
    public static final int COLLECTING = 3;

    /** An empty reading: a dead section with nothing on it. */
    public static final SectionView NONE = new SectionView(DEAD, 0, 0, 0);

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putByte("S", (byte) state);
        // Counts above Short.MAX_VALUE are saved as 32767; negative values pass through the cast
        // and become 0 on read.
        tag.putShort("F", (short) Math.min(Short.MAX_VALUE, feeders));
        tag.putShort("C", (short) Math.min(Short.MAX_VALUE, cars));
        tag.putInt("W", flow);
        return tag;
    }

    public static SectionView read(CompoundTag tag) {
        // floorMod keeps the state in 0..3, e.g. byte 6 reads as LIVE (2) and -1 as COLLECTING
        // (3); a missing tag reads as all zeros, the same as NONE.
        return new SectionView(
            Math.floorMod(tag.getByte("S"), 4),
            Math.max(0, tag.getShort("F")),
            Math.max(0, tag.getShort("C")),
            Math.max(0, tag.getInt("W"))
        );
    }

    /** How the lamp on this side is lit, as a line for the goggles. */
    public Component stateLine(String prefix) {
        // Zero flow drops the amount from the line; any state outside 1..3 falls through to the
        // dead line.
        return switch (state) {
            case LIVE -> FeGoggle.ok(prefix + (flow > 0 ? "live, carrying " + FeRates.perTick(flow) : "live"));
            case COLLECTING -> FeGoggle.warn(prefix + (flow > 0 ? "collecting " + FeRates.perTick(flow) + " from trains" : "collecting from trains"));
            case IDLE -> FeGoggle.dim(prefix + "fed, but no feeder is working");
            default -> FeGoggle.dim(prefix + "dead: no Track Feeder on it");
        };
    }

    public Component countsLine() {
        // Singular and plural follow each count, e.g. "1 feeder, 0 cars on it".
        return FeGoggle.dim("      " + feeders + (feeders == 1 ? " feeder, " : " feeders, ")
            + cars + (cars == 1 ? " car on it" : " cars on it"));
    }
}
