/*
 * Finds the devices at either end of an announcement installation. speakersFor hands a computer's
 * circuit positions to collect, which keeps the powered loudspeakers. brainsFor walks a
 * loudspeaker's wire network and keeps the announcement computers. Both skip positions whose chunk
 * is not loaded and positions holding some other block entity.
 */
package com.alsator.pa;

import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.PaSpeakerBE;
import com.alsator.power.FeWireNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Links announcement computers and loudspeakers through the wire network they share,
 * in both directions.
 */
public final class PaSpeakerLink {

    private PaSpeakerLink() {}

    /** The powered loudspeakers on the circuit of an announcement computer. */
    public static List<PaSpeakerBE> speakersFor(ServerLevel level, AnnouncementComputerBE be) {
        // circuitPositions supplies the set of positions; collect does all the filtering.
        return collect(level, PaReach.circuitPositions(be));
    }

    /** The powered loudspeakers among a set of positions, in order of appearance. */
    public static List<PaSpeakerBE> collect(ServerLevel level, Set<Long> positions) {
        List<PaSpeakerBE> out = new ArrayList<>();
        for (long k : positions) {
            BlockPos at = BlockPos.of(k);
            // Checked before getBlockEntity, so unloaded positions are skipped rather than
            // queried.
            if (!level.isLoaded(at)) continue;
            if (!(level.getBlockEntity(at) instanceof PaSpeakerBE spk)) continue;
            // Unpowered loudspeakers are left out, so the list can be empty even when speakers are
            // wired.
            if (!spk.isPowered()) continue;
            out.add(spk);
        }
        return out;
    }

    /**
     * The announcement computers reached by a loudspeaker's wire network; empty when the
     * loudspeaker has no network.
     */
    public static List<AnnouncementComputerBE> brainsFor(ServerLevel level, PaSpeakerBE speaker) {
        List<AnnouncementComputerBE> out = new ArrayList<>();
        FeWireNetwork net = speaker.feNetwork();
        // Unlike collect, this keeps computers whether or not they are powered.
        if (net == null) return out;

        for (long key : net.reachedPositions()) {
            BlockPos at = BlockPos.of(key);
            if (!level.isLoaded(at)) continue;
            if (!(level.getBlockEntity(at) instanceof AnnouncementComputerBE be)) continue;
            out.add(be);
        }
        return out;
    }
}
