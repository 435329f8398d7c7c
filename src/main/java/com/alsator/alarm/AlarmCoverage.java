/*
 * Builds a read-only picture of which gauges are already watched or announced near a position, by
 * scanning the block entities of loaded chunks. The nearby scan walks a square of chunks around
 * the position and keeps only block entities inside a true sphere. around then sorts what it finds
 * into two sets. Live annunciator rules are counted per binding identity. Enabled
 * announcement-computer subscriptions are recorded as spoken identities. Both sides are turned
 * into the same "KIND|target|key" text, so an alarm and an announcement for the same gauge meet on
 * one string key.
 */
package com.alsator.alarm;

import com.alsator.alarm.annunciator.RuleBinding;
import com.alsator.alarm.annunciator.WatchRule;
import com.alsator.blockentity.AnnouncementComputerBE;
import com.alsator.blockentity.AnnunciatorBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.pa.PaBinding;
import com.alsator.pa.PaSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Read-only index of the alarms and announcements found in loaded block
 * entities near a position. Never mutates anything.
 *
 * <p>Coverage is matched by binding identity ([kind, target, key]).
 */
public final class AlarmCoverage {
    /** Search radius in blocks; only loaded chunks are scanned. */
    public static final int RADIUS = 32;

    private AlarmCoverage() {
    }

    /**
     * One scan's result: spoken holds identities that some enabled subscription reads aloud, and
     * alarmed maps an identity to its count of live rules. EMPTY is what callers get when there is
     * no level.
     */
    public record Index(Set<String> spoken, Map<String, Integer> alarmed) {
        public static final Index EMPTY = new Index(Set.of(), Map.of());

        /** True when a nearby station already broadcasts this gauge. */
        public boolean isSpoken(RuleBinding binding) {
            // A null binding is never reported as spoken.
            return binding != null && spoken.contains(identity(binding));
        }

        /** Number of live alarms already watching this gauge. */
        public int alarms(RuleBinding binding) {
            return binding == null ? 0 : alarmed.getOrDefault(identity(binding), 0);
        }

        /** Short status notes, e.g. "alerting, 2 alarms, announced". */
        public String note(RuleBinding binding, boolean alerting) {
            // Each part is added only when it applies, so a binding with nothing to report gives
            // an empty string; one alarm, not alerting and not spoken gives "1 alarm".
            List<String> parts = new ArrayList<>(3);
            if (alerting) {
                parts.add("alerting");
            }
            int alarms = alarms(binding);
            if (alarms > 0) {
                parts.add(alarms == 1 ? "1 alarm" : alarms + " alarms");
            }
            if (isSpoken(binding)) {
                parts.add("announced");
            }
            return String.join(", ", parts);
        }
    }

    /**
     * Scans once per call. Nothing is cached, so every call costs a fresh chunk walk of RADIUS.
     */
    public static Index around(Level level, BlockPos self) {
        if (level == null) {
            return Index.EMPTY;
        }
        Set<String> spoken = new HashSet<>();
        Map<String, Integer> alarmed = new HashMap<>();
        for (BlockEntity blockEntity : nearby(level, self)) {
            if (blockEntity instanceof AnnunciatorBE annunciator) {
                for (WatchRule rule : annunciator.getRules()) {
                    if (rule.isLive()) {
                        // Each live rule adds 1 to its identity's count. Two annunciators watching
                        // the same gauge, or two rules on one annunciator, give a count of 2.
                        alarmed.merge(identity(rule.getBinding()), 1, Integer::sum);
                    }
                }
            } else if (blockEntity instanceof AnnouncementComputerBE computer) {
                for (PaSubscription subscription : computer.subscriptions().values()) {
                    if (subscription.enabled()) {
                        String id = identity(subscription.binding());
                        // Device subscriptions map to a null identity and are skipped, so they
                        // never mark anything as spoken.
                        if (id != null) {
                            spoken.add(id);
                        }
                    }
                }
            }
        }
        return new Index(spoken, alarmed);
    }

    /**
     * Channel ids of the panel at {@code panel} that an enabled subscription
     * of some nearby announcement computer reads aloud.
     */
    public static Set<String> spokenChannelsOf(Level level, BlockPos panel) {
        // Returns bare metric ids rather than identity strings, because the panel position is
        // already fixed by the argument. The set is freshly built each call, and it is empty when
        // there is no level.
        Set<String> identities = new HashSet<>();
        if (level == null) {
            return identities;
        }
        for (BlockEntity blockEntity : nearby(level, panel)) {
            if (!(blockEntity instanceof AnnouncementComputerBE computer)) {
                continue;
            }
            for (PaSubscription subscription : computer.subscriptions().values()) {
                PaBinding binding = subscription.binding();
                // Only channel subscriptions whose position equals this exact panel count. Metric
                // and device subscriptions are ignored here.
                if (subscription.enabled()
                        && binding.kind() == PaBinding.Kind.CHANNEL
                        && binding.pos().equals(panel)) {
                    identities.add(binding.metricId());
                }
            }
        }
        return identities;
    }

    /**
     * The kind name and two parts joined by "|", e.g. "MACHINE|<target>|<key>". The PaBinding
     * overload must build the same text for the same gauge, or coverage never matches.
     */
    private static String identity(RuleBinding b) {
        return b.kind().name() + "|" + b.target() + "|" + b.key();
    }

    /** Maps an announcement binding onto the matching alarm binding identity, or null if there is none. */
    private static String identity(PaBinding binding) {
        // Channel subscriptions pair with PANEL_CHANNEL rules and metric subscriptions with
        // MACHINE rules. Either way the position's string form stands in the target slot and the
        // metric id in the key slot.
        return switch (binding.kind()) {
            case CHANNEL -> RuleBinding.Kind.PANEL_CHANNEL.name() + "|" + binding.pos() + "|"
                    + binding.metricId();
            case METRIC -> RuleBinding.Kind.MACHINE.name() + "|" + binding.pos() + "|"
                    + binding.metricId();
            // Device bindings have no alarm counterpart.
            case DEVICE -> null;
        };
    }

    private static List<BlockEntity> nearby(Level level, BlockPos self) {
        return nearby(level, self, RADIUS);
    }

    /** Loaded block entities within a genuine sphere of {@code radius}. */
    public static List<BlockEntity> nearby(Level level, BlockPos self, int radius) {
        List<BlockEntity> out = new ArrayList<>();
        if (level == null) {
            return out;
        }
        // One chunk of slack beyond radius / 16 covers an off-centre position. For RADIUS 32 this
        // is (32 >> 4) + 1 = 3, so a 7 by 7 square of chunks is checked.
        int chunkReach = (radius >> 4) + 1;
        int cx = SectionPos.blockToSectionCoord(self.getX());
        int cz = SectionPos.blockToSectionCoord(self.getZ());
        // Compared against distSqr, the squared distance, so no square root is taken. For radius
        // 32 the limit is 1024.
        double limit = (double) radius * radius;
        for (int dx = -chunkReach; dx <= chunkReach; dx++) {
            for (int dz = -chunkReach; dz <= chunkReach; dz++) {
                // Chunks that are not loaded are skipped rather than fetched, so the scan never
                // causes chunk loading.
                if (!level.hasChunk(cx + dx, cz + dz)) {
                    continue;
                }
                for (BlockEntity blockEntity : level.getChunk(cx + dx, cz + dz)
                        .getBlockEntities().values()) {
                    if (self.distSqr(blockEntity.getBlockPos()) <= limit) {
                        out.add(blockEntity);
                    }
                }
            }
        }
        return out;
    }

    /** Every controller StatsDisplayPanelBE within {@link #RADIUS} of {@code self} (loaded chunks). */
    public static List<StatsDisplayPanelBE> panelsNear(Level level, BlockPos self) {
        return panelsNear(level, self, RADIUS);
    }

    /** Every controller StatsDisplayPanelBE within {@code radius} of {@code self} (loaded chunks). */
    public static List<StatsDisplayPanelBE> panelsNear(Level level, BlockPos self, int radius) {
        List<StatsDisplayPanelBE> out = new ArrayList<>();
        for (BlockEntity blockEntity : nearby(level, self, radius)) {
            // Only the controller of each panel is returned; the panel's other block entities are
            // left out.
            if (blockEntity instanceof StatsDisplayPanelBE panel && panel.isController()) {
                out.add(panel);
            }
        }
        return out;
    }
}
