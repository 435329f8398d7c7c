/*
 * Shows seismic survey text for the scanner rig linked to the source position. Results are cached
 * per rig and per target anchor. The archive snapshot and computed figures are rebuilt only when
 * the rig's archive revision changes, or while blows are still active and at least 20 ticks have
 * passed. SurveyText then formats the cached figures to fit the target's rows and columns. The
 * cache is shared across every link that uses this source instance, so access to it is
 * synchronized.
 */
package com.alsator.display;

import com.alsator.blockentity.SeismicLinks;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.seismic.archive.ArchiveBlow;
import com.alsator.seismic.archive.SeismicArchive;
import com.alsator.seismic.archive.SeismicArchiveData;
import com.alsator.seismic.archive.SurveyChannels;
import com.alsator.seismic.archive.SurveyText;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/** Seismic Scanner 显示源。 */
public class SeismicDisplaySource extends DisplaySource implements StatsLinkSource {

    /**
     * 按（rig，目标）缓存的档案快照及计算结果。
     */
    private record Cached(long revision, long at,
                          List<ArchiveBlow> blows, Map<String, SurveyChannels.Figures> figures) {}

    /**
     * LRU 语义：get 会重排访问顺序，最多保留 64 条。
     */
    private final Map<String, Cached> cache = new LinkedHashMap<>(16, 0.75f, true) {
        // The map is in access order, so when a put brings the size to 65, the least recently read
        // or written key is evicted.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
            return size() > 64;
        }
    };

    @Override
    protected String getTranslationKey() { return "seismic_scanner"; }

    @Override
    public int getPassiveRefreshTicks() { return 20; }

    @Override
    public boolean shouldPassiveReset() { return true; }

    @Override
    public List<MutableComponent> provideText(DisplayLinkContext ctx, DisplayTargetStats stats) {
        // 目标为 StatsDisplayPanelBE 时不输出。
        if (ctx.getTargetBlockEntity() instanceof StatsDisplayPanelBE) {
            // Stats display panels get no text from this source.
            return EMPTY;
        }
        // Only a server level has the archive data, so client-side calls return nothing.
        if (!(ctx.level() instanceof ServerLevel server)) {
            return EMPTY;
        }
        // A source position that no rig is linked to shows nothing.
        SeismicScannerBE rig = SeismicLinks.rigAt(server, ctx.getSourcePos());
        if (rig == null) {
            return EMPTY;
        }

        SeismicArchive archive = SeismicArchiveData.get(server).archive();
        long rigPos = rig.getBlockPos().asLong();
        BlockPos anchor = ctx.getTargetPos();
        long now = server.getGameTime();
        // Including the anchor means two panels linked to the same rig each keep figures computed
        // from their own position.
        String key = rigPos + "@" + anchor.asLong();
        long revision = archive.revisionOf(rigPos);

        Cached cached;
        // Locked because an access-order get reorders the map, so even reads change its state.
        synchronized (cache) {
            cached = cache.get(key);
            // 档案修订变化，或仍有活跃震动且距上次计算已满 20 tick 时重新计算。
            boolean hot = cached != null
                    && SurveyChannels.hot(cached.blows(), now)
                    && now - cached.at() >= 20L;
            // Reused only when the revision is unchanged and the entry is not hot. For example, an
            // entry computed at tick 100 with active blows is reused at tick 115 and rebuilt at
            // tick 120. A missing entry always forces a rebuild.
            boolean reusable = cached != null && cached.revision() == revision && !hot;
            if (!reusable) {
                // The snapshot is limited to this rig's position, and the computed figures are
                // measured from the centre of the anchor block.
                List<ArchiveBlow> live = archive.snapshot(List.of(rigPos), Long.MIN_VALUE);
                cached = new Cached(revision, now, live,
                        SurveyChannels.compute(live,
                                anchor.getX() + 0.5, anchor.getZ() + 0.5, now));
                cache.put(key, cached);
            }
        }

        // Clamped to one row. The column limit is passed through to signLines unchanged.
        int maxRows = Math.max(1, stats.maxRows());
        List<MutableComponent> lines = new ArrayList<>();
        for (String line : SurveyText.signLines(cached.figures(), cached.blows(),
                rig.target(), anchor.getX() + 0.5, anchor.getZ() + 0.5, maxRows,
                stats.maxColumns(), now)) {
            lines.add(Component.literal(line));
        }
        return lines;
    }
}
