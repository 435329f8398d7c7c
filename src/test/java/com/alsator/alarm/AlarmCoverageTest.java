package com.alsator.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsator.alarm.annunciator.RuleBinding;
import com.alsator.registry.ModBlocks;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Loader;

/** Alarm coverage: which block entities are near enough to count, and the note a gauge gets. */
class AlarmCoverageTest {

    private static ServerLevel level;

    @BeforeAll
    static void start() {
        level = Loader.start(false).level;
    }

    @Test
    void onlyBlockEntitiesInsideTheSphereCount() {
        BlockPos self = new BlockPos(0, 64, 0), near = new BlockPos(20, 64, 20), far = new BlockPos(30, 64, 30);
        level.setBlockAndUpdate(near, ModBlocks.TOPOLOGY_SCANNER_PROBE.get().defaultBlockState());
        level.setBlockAndUpdate(far, ModBlocks.TOPOLOGY_SCANNER_PROBE.get().defaultBlockState());
        List<BlockPos> found = AlarmCoverage.nearby(level, self, AlarmCoverage.RADIUS).stream()
                .map(BlockEntity::getBlockPos).toList();
        assertTrue(found.contains(near));
        assertFalse(found.contains(far), "30,30 is beyond a 32-block sphere");
        assertEquals(0, AlarmCoverage.around(level, self).alarmed().size());
    }

    @Test
    void noteCountsAlarmsAndAnnouncement() {
        RuleBinding gauge = RuleBinding.machine(new BlockPos(1, 2, 3), "rpm");
        String id = RuleBinding.Kind.MACHINE.name() + "|" + gauge.target() + "|rpm";
        AlarmCoverage.Index index = new AlarmCoverage.Index(Set.of(id), Map.of(id, 2));
        assertEquals("alerting, 2 alarms, announced", index.note(gauge, true));
        assertEquals("", AlarmCoverage.Index.EMPTY.note(gauge, false));
        assertEquals("1 alarm", new AlarmCoverage.Index(Set.of(), Map.of(id, 1)).note(gauge, false));
        assertEquals(0, index.alarms(null));
    }
}
