/*
 * Chooses which data source a specialized stats display panel shows, and draws flow meter conduits
 * either into a NativeImage texture or through GuiGraphics. Channels are first grouped by a source
 * id parsed from each channel id. Each group is then paired with its SourceConfig from the panel's
 * registry and kept only if its family is in the specialized set. selectSource either returns the
 * requested source or rotates through the candidates by game time. The aero builders merge several
 * flight sources into one composite selection, and diesel engines get their fuel reserve sources
 * attached. The fm* helpers share ARGB colour maths and bounds-clipped pixel fills.
 */
package com.alsator.renderer;
import com.alsator.blockentity.SourceConfig;
import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Restricted to the client distribution because it draws with NativeImage, GuiGraphics and atlas
 * sprites.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {

    /**
     * Mutable result of source selection, filled in by the build methods and then passed on to the
     * renderer. cycleIndex is one-based when it leaves selectSource and selectStressometerSource,
     * and zero-based while candidates are still being collected.
     */
    private static final class SourceSelection {
        String sourceId;
        String sourceType;
        String label;
        BlockPos sourcePos;
        boolean live;
        String authorityLabel;
        StatsDisplaySettings settings;
        List<StatsDisplayPanelBE.DataChannel> channels;
        /**
         * Filled only for diesel engine selections by attachDieselFuelReserves, which clears it
         * before refilling, so calling it again never duplicates entries.
         */
        List<SourceSelection> dieselReserveSources = new ArrayList<>();
        /**
         * Used only by the aero composite: it maps each source type to one chosen source, and
         * insertion order decides the order in which their channels are merged.
         */
        LinkedHashMap<String, SourceSelection> aeroSourcesByType = new LinkedHashMap<>();
        /**
         * Both counters are incremented only in buildAeroFlightDeckSelection; the live count
         * includes only sources whose channels have live samples.
         */
        int aeroSourceCount;
        int aeroLiveSourceCount;
        int cycleIndex;
        int cycleCount;
    }

    /**
     * Immutable value holder for an induction heater readout; as a record, its components are
     * final and equality compares every field.
     */
    private record InductionHeaterReadout(int tier,
                                          String tierLabel,
                                          int tierColor,
                                          float chargePct,
                                          float drawSu,
                                          float rpm,
                                          boolean hasCoil,
                                          float coilHealthPct,
                                          float coilSeconds,
                                          boolean cooking,
                                          boolean cookDone,
                                          float cookPct,
                                          float cookSeconds,
                                          String cookItem,
                                          int cookCount) {}

    private static void drawFlowConduitTexture(NativeImage texture, int x, int y, int w, int h,
                                               int pipeColor, int volPct, int direction, boolean anim,
                                               long worldTime) {
        // Background first, then a 3-pixel inset for the pipe body; with w=20 and h=10 the inner
        // area is 14 by 4. A box of 6 pixels or less in either size gets only the background and
        // returns before the border is drawn.
        fmFillTex(texture, x, y, w, h, 0xFF0B1622);
        int ix = x + 3;
        int iy = y + 3;
        int iw = w - 6;
        int ih = h - 6;
        if (iw <= 0 || ih <= 0) {
            return;
        }
        fmFillTex(texture, ix, iy, iw, ih, fmShade(pipeColor, 0.70f));
        if (anim) {
            int flow = BitmapFont.argbToAbgr(fmShade(pipeColor, 1.40f));
            // Faster flow for fuller pipes, clamped to 1..7: volPct 70 gives 1 + 70/35 = 3 pixels
            // of phase per tick.
            int speed = Math.max(1, Math.min(7, 1 + volPct / 35));
            int sign = direction >= 0 ? 1 : -1;
            int phase = (int) ((worldTime * speed) % 16L);
            // Stripes repeat every 16 pixels and begin one period outside each side, so the phase
            // shift never leaves a gap at either edge.
            for (int stripe = -16; stripe < iw + 16; stripe += 16) {
                int s0 = stripe + (sign > 0 ? phase : 16 - phase);
                for (int row = 0; row < ih; row++) {
                    // Each row is offset by row/2, which makes the stripes diagonal; the lean
                    // flips with direction, and pixels outside the inner box are skipped.
                    int px = ix + s0 + (sign > 0 ? row / 2 : -(row / 2));
                    int py = iy + row;
                    if (px < ix || px >= ix + iw || py < iy || py >= iy + ih) {
                        continue;
                    }
                    texture.setPixelRGBA(px, py, flow);
                }
            }
        }
        // The top highlight row and the border are drawn after the stripes so they overdraw them.
        fmFillTex(texture, ix, iy, iw, 1, fmShade(pipeColor, 1.60f));
        fmBorderTex(texture, x, y, w, h, 0xFF2A4A66);
    }

    private static void drawFlowConduitGui(GuiGraphics graphics, int x, int y, int w, int h,
                                           int pipeColor, String fluidId, int volPct,
                                           int direction, boolean anim, long worldTime) {
        // GUI counterpart of drawFlowConduitTexture, using the same 3-pixel inset and early
        // return, but tiling a fluid sprite in place of drawn stripes.
        graphics.fill(x, y, x + w, y + h, 0xFF0B1622);
        int ix = x + 3;
        int iy = y + 3;
        int iw = w - 6;
        int ih = h - 6;
        if (iw <= 0 || ih <= 0) {
            return;
        }
        graphics.fill(ix, iy, ix + iw, iy + ih, fmAlpha(fmShade(pipeColor, 0.85f), 204));
        // When no sprite is found for the fluid id, only the tinted body, highlight and border are
        // drawn.
        TextureAtlasSprite sprite = FluidPalette.stillSpriteForFluidId(fluidId);
        if (sprite != null) {
            // The scissor clips whole 16-pixel sprite tiles to the inner box; it and the colour
            // tint are reset after the loop so later GUI draws are not clipped or tinted.
            graphics.enableScissor(ix, iy, ix + iw, iy + ih);
            graphics.setColor(((pipeColor >> 16) & 0xFF) / 255f, ((pipeColor >> 8) & 0xFF) / 255f,
                (pipeColor & 0xFF) / 255f, 1f);
            // A speed of 0 when anim is false gives phase 0, so the tiles stay still; volPct 90
            // gives 1 + 90/30 = 4.
            int speed = anim ? Math.max(1, Math.min(8, 1 + volPct / 30)) : 0;
            int phase = (int) ((worldTime * speed * (direction >= 0 ? 1 : -1)) % 16L);
            // The remainder is negative for reverse direction, so it is moved back into 0..15.
            if (phase < 0) phase += 16;
            // Tiling starts one tile plus the phase to the left, so the scrolling tiles always
            // cover the left edge of the scissor box.
            for (int px = ix - 16 - phase; px < ix + iw + 16; px += 16) {
                for (int py = iy; py < iy + ih; py += 16) {
                    graphics.blit(px, py, 0, 16, 16, sprite);
                }
            }
            graphics.setColor(1f, 1f, 1f, 1f);
            graphics.disableScissor();
        }
        graphics.fill(ix, iy, ix + iw, iy + 1, fmAlpha(fmShade(pipeColor, 1.60f), 170));
        borderGui(graphics, x, y, w, h, 0xFF2A4A66);
    }

    /**
     * The ARGB colour is converted once with BitmapFont.argbToAbgr before the loop, and
     * setPixelRGBA is given that converted value. The rectangle is clipped to the texture, so
     * negative or oversized coordinates write nothing outside it.
     */
    private static void fmFillTex(NativeImage texture, int x, int y, int w, int h, int argbColor) {
        int abgr = BitmapFont.argbToAbgr(argbColor);
        int tw = texture.getWidth();
        int th = texture.getHeight();
        int x1 = Math.min(tw, x + w);
        int y1 = Math.min(th, y + h);
        for (int py = Math.max(0, y); py < y1; py++) {
            for (int px = Math.max(0, x); px < x1; px++) {
                texture.setPixelRGBA(px, py, abgr);
            }
        }
    }

    /**
     * Draws four 1-pixel strips, so each corner pixel is written twice.
     */
    private static void fmBorderTex(NativeImage texture, int x, int y, int w, int h, int argbColor) {
        fmFillTex(texture, x, y, w, 1, argbColor);
        fmFillTex(texture, x, y + h - 1, w, 1, argbColor);
        fmFillTex(texture, x, y, 1, h, argbColor);
        fmFillTex(texture, x + w - 1, y, 1, h, argbColor);
    }

    /**
     * Scales R, G and B by the factor and clamps each to 0..255, leaving alpha untouched. For
     * example, 0xFF804020 scaled by 1.6 gives channels 204, 102 and 51.
     */
    private static int fmShade(int argbColor, float factor) {
        int a = (argbColor >>> 24) & 0xFF;
        int r = Math.max(0, Math.min(255, (int) (((argbColor >> 16) & 0xFF) * factor)));
        int g = Math.max(0, Math.min(255, (int) (((argbColor >> 8) & 0xFF) * factor)));
        int b = Math.max(0, Math.min(255, (int) ((argbColor & 0xFF) * factor)));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int fmAlpha(int argbColor, int alpha) {
        // Replaces only the alpha byte. Alpha is masked to 8 bits, so 300 becomes 44.
        return ((alpha & 0xFF) << 24) | (argbColor & 0x00FFFFFF);
    }

    /**
     * Not generating always reads as idle; otherwise only a negative value reads as reverse, so
     * zero counts as forward.
     */
    private static String fmDir(int staticVal, boolean gen) {
        if (!gen) return "IDLE";
        return staticVal < 0 ? "REVERSE" : "FORWARD";
    }

    /**
     * Thresholds test the absolute value, so negatives scale too: -2500 gives "-2.5k" and
     * 1_500_000 gives "1.5M". String.format uses the default locale for the decimal separator.
     */
    private static String fmMb(long value) {
        long absValue = Math.abs(value);
        if (absValue >= 1_000_000L) return String.format("%.1fM", value / 1_000_000.0);
        if (absValue >= 1_000L) return String.format("%.1fk", value / 1_000.0);
        return Long.toString(value);
    }

    /**
     * Family ids as returned by CustomScreenSourceFamilyCatalog. A source type is supported only
     * if its family is listed here, so "diesel.reserve" sources never become pages of their own
     * and appear only when attached to an engine.
     */
    private static final Set<String> SPECIALIZED_FAMILIES = Set.of(
            "kinetics.stressometer",
            "factory.stockpile_switch",
            "energy.accumulator",
            "energy.capacitor_bank",
            "fluid.flow_meter",
            "heat.induction_heater",
            "diesel.portable_engine",
            "diesel.engine",
            "diesel.process",
            "diesel.pumpjack",
            "diesel.burner",
            "flight.velocity_sensor",
            "flight.gimbal_sensor",
            "flight.altitude_sensor",
            "flight.docking_connector",
            "flight.steering_wheel",
            "sensor.laser",
            "sensor.optical",
            "flight.navigation_table",
            "text.linked_typewriter",
            "flight.air_support",
            "flight.contraption_info",
            "battle.bridge",
            "flight.aero_deck",
            "flight.aeroline_director"
    );

    /**
     * Same test as isSupported, exposed so callers can check whether a source type has a
     * specialized page.
     */
    public static boolean hasSpecializedPage(String sourceType) {
        return SPECIALIZED_FAMILIES.contains(familyId(sourceType));
    }

    private static SourceSelection selectSource(
        StatsDisplayPanelBE be,
        List<StatsDisplayPanelBE.DataChannel> channels,
        String requestedSourceId,
        long gameTime
    ) {
        // A requested id skips rotation entirely and may return null when that source is
        // unsupported or has no channels.
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = groupBySource(channels);

        if (requestedSourceId != null) {
            SourceSelection selection = buildSelection(be, requestedSourceId, grouped.get(requestedSourceId), 0, 1);
            attachDieselFuelReserves(be, grouped, selection);
            return selection;
        }

        // First pass: build all candidates
        ArrayList<SourceSelection> candidates = new ArrayList<>();
        // Candidates follow registry order, and each starts with its zero-based position as
        // cycleIndex.
        for (Map.Entry<String, SourceConfig> entry : be.getSourceRegistry().entrySet()) {
            SourceSelection selection =
                buildSelection(be, entry.getKey(), grouped.get(entry.getKey()), candidates.size(), 0);
            if (selection != null) {
                attachDieselFuelReserves(be, grouped, selection);
                candidates.add(selection);
            }
        }

        // Specialized-only cycling: if at least one specialized source exists,
        // the other sources are excluded from the rotation.
        if (candidates.size() > 1) {
            // Keeps candidates whose family is in the specialized set; if any remain, they replace
            // the list and their indexes are renumbered from zero.
            ArrayList<SourceSelection> specializedOnly = new ArrayList<>();
            for (SourceSelection sel : candidates) {
                if (sel != null && SPECIALIZED_FAMILIES.contains(familyId(sel))) {
                    specializedOnly.add(sel);
                }
            }
            if (!specializedOnly.isEmpty()) {
                candidates.clear();
                candidates.addAll(specializedOnly);
                for (int i = 0; i < candidates.size(); i++) {
                    candidates.get(i).cycleIndex = i;
                }
            }
        }

        // The "legacy" group, holding channels without a src_ prefix, is tried only when no
        // registered source qualified.
        if (candidates.isEmpty()) {
            SourceSelection legacy = buildLegacySelection(be, grouped.get("legacy"));
            if (legacy != null) {
                candidates.add(legacy);
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }
        if (candidates.size() == 1) {
            SourceSelection only = candidates.get(0);
            only.cycleCount = 1;
            // A lone candidate always reports position 1 of 1.
            only.cycleIndex = 1;
            return only;
        }

        int cycleInterval = be.getSettings().getCycleInterval();
        // Advances one candidate per cycleInterval ticks. With interval 100, game time 1250 and 3
        // candidates: 1250/100 = 12, 12 % 3 = 0, so the first candidate is shown as 1 of 3. An
        // interval of 0 or less pins the index to 0.
        int index = cycleInterval > 0 ? (int) ((gameTime / cycleInterval) % candidates.size()) : 0;
        // The clamp keeps the index inside the list even if the remainder comes out negative.
        SourceSelection selected = candidates.get(Math.max(0, Math.min(candidates.size() - 1, index)));
        selected.cycleCount = candidates.size();
        selected.cycleIndex = index + 1;
        return selected;
    }

    private static SourceSelection selectStressometerSource(
        StatsDisplayPanelBE be,
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped,
        String requestedSourceId
    ) {
        // Order of preference: the requested id, then the first registry entry that qualifies,
        // then the legacy group. Whichever wins is always reported as 1 of 1.
        if (requestedSourceId != null && !requestedSourceId.isEmpty()) {
            SourceSelection selected =
                    buildSelection(be, requestedSourceId, grouped.get(requestedSourceId), 1, 1);
            if (isStressometerSelection(selected)) {
                selected.cycleIndex = 1;
                selected.cycleCount = 1;
                return selected;
            }
        }

        for (Map.Entry<String, SourceConfig> entry : be.getSourceRegistry().entrySet()) {
            SourceSelection selection =
                    buildSelection(be, entry.getKey(), grouped.get(entry.getKey()), 1, 1);
            if (isStressometerSelection(selection)) {
                selection.cycleIndex = 1;
                selection.cycleCount = 1;
                return selection;
            }
        }

        SourceSelection legacySelection = buildLegacySelection(be, grouped.get("legacy"));
        if (isStressometerSelection(legacySelection)) {
            legacySelection.cycleIndex = 1;
            legacySelection.cycleCount = 1;
            return legacySelection;
        }
        return null;
    }

    private static boolean isStressometerSelection(SourceSelection selection) {
        if (selection == null) {
            return false;
        }
        // An exact type match is enough. Otherwise the channels must carry a stress percentage, or
        // both current stress and capacity, as looked up by findMetric.
        if ("Stressometer".equals(selection.sourceType)) {
            return true;
        }

        StatsDisplayPanelBE.DataChannel stressPct = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSu = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacitySu = findMetric(selection, "capacity_su", "Capacity (SU)");
        return stressPct != null || (stressSu != null && capacitySu != null);
    }

    private static SourceSelection buildAeroFlightDeckSelection(
        StatsDisplayPanelBE be,
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped
    ) {
        // Builds a synthetic composite whose channels come from other sources; sourcePos is left
        // unset, and there is no single registry entry behind it.
        SourceSelection selection = new SourceSelection();
        selection.sourceId = "aero_flight_deck";
        selection.sourceType = "Aero Flight Deck";
        selection.label = "Simulated aero composite";
        selection.settings = be.getSettings();
        selection.channels = new ArrayList<>();
        selection.cycleIndex = 1;
        selection.cycleCount = 1;
        selection.aeroSourcesByType = new LinkedHashMap<>();
        ArrayList<SourceSelection> sources = new ArrayList<>();

        for (Map.Entry<String, SourceConfig> entry : be.getSourceRegistry().entrySet()) {
            if (!isAeroSourceType(entry.getValue().getSourceType())) {
                continue;
            }
            // Each aero source goes through the normal buildSelection filter, so unsupported or
            // channel-less sources are neither counted nor merged.
            SourceSelection source = buildSelection(be, entry.getKey(), grouped.get(entry.getKey()), 0, 1);
            if (source == null) {
                continue;
            }
            attachDieselFuelReserves(be, grouped, source);
            sources.add(source);
            selection.aeroSourceCount++;
            if (hasLiveSamples(source.channels)) {
                selection.aeroLiveSourceCount++;
            }
        }

        // The authority source, chosen by chooseAeroAuthority, is used when deciding between
        // sources of the same type; its label is shown, or an empty string when there is none.
        SourceSelection authority = chooseAeroAuthority(be, sources);
        selection.authorityLabel = authority != null ? authority.label : "";
        for (SourceSelection source : sources) {
            SourceSelection current = selection.aeroSourcesByType.get(source.sourceType);
            // The first source of a type is kept unless isBetterAeroCandidate prefers a later one,
            // so each type contributes exactly one source.
            if (current == null || isBetterAeroCandidate(authority, source, current)) {
                selection.aeroSourcesByType.put(source.sourceType, source);
            }
        }
        for (SourceSelection chosen : selection.aeroSourcesByType.values()) {
            // Channels are merged in the order each type was first seen; the merged lists are
            // shared, not copied, by this code.
            selection.channels.addAll(chosen.channels);
        }
        return selection;
    }

    private static SourceSelection buildAerolineDirectorSelection(
        StatsDisplayPanelBE be,
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped
    ) {
        // Same composite data as the flight deck, with only its id, type and label replaced.
        SourceSelection selection = buildAeroFlightDeckSelection(be, grouped);
        if (selection == null) {
            return null;
        }
        selection.sourceId = "aeroline_director";
        selection.sourceType = "Aeroline Director";
        selection.label = "Aeroline Director";
        return selection;
    }

    private static SourceSelection buildSelection(
        StatsDisplayPanelBE be,
        String sourceId,
        List<StatsDisplayPanelBE.DataChannel> channels,
        int cycleIndex,
        int cycleCount
    ) {
        SourceConfig config = be.getSourceRegistry().get(sourceId);
        // A source missing from the registry falls back to the panel's own source type, with that
        // type as its label and BlockPos.ZERO as its position.
        String sourceType = config != null ? config.getSourceType() : be.getSourceType();
        if (!isSupported(sourceType)) {
            return null;
        }
        boolean staticSourcePage = canRenderSourceWithoutChannels(be, config);
        // Sources without channels are dropped unless they are battle sources that can render from
        // a linked screen alone.
        if ((channels == null || channels.isEmpty()) && !staticSourcePage) {
            return null;
        }

        SourceSelection selection = new SourceSelection();
        selection.sourceId = sourceId;
        selection.sourceType = sourceType;
        selection.label = config != null ? config.getDisplayLabel() : sourceType;
        selection.sourcePos = config != null ? config.getSourcePos() : BlockPos.ZERO;
        // A static battle page counts as live even with no samples.
        selection.live = hasLiveSamples(channels) || staticSourcePage;
        selection.settings = be.getSettings();
        // A null channel list is replaced with an empty one, so callers can always iterate it.
        selection.channels = channels != null ? channels : new ArrayList<>();
        selection.cycleIndex = cycleIndex;
        selection.cycleCount = cycleCount;
        return selection;
    }

    private static void attachDieselFuelReserves(
        StatsDisplayPanelBE be,
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped,
        SourceSelection selection
    ) {
        // Only diesel engine selections receive reserves; a null selection is ignored, so callers
        // need not check buildSelection's result.
        if (selection == null || !isDieselEngineSourceType(selection.sourceType)) {
            return;
        }
        selection.dieselReserveSources.clear();

        for (Map.Entry<String, SourceConfig> entry : be.getSourceRegistry().entrySet()) {
            String sourceId = entry.getKey();
            SourceConfig config = entry.getValue();
            // Skips the engine itself, missing configs, non-reserve types and reserves without
            // channels, so every attached reserve has data.
            if (sourceId.equals(selection.sourceId)
                    || config == null
                    || !isDieselFuelReserveSourceType(config.getSourceType())) {
                continue;
            }

            List<StatsDisplayPanelBE.DataChannel> channels = grouped.get(sourceId);
            if (channels == null || channels.isEmpty()) {
                continue;
            }

            SourceSelection reserveSelection = new SourceSelection();
            reserveSelection.sourceId = sourceId;
            reserveSelection.sourceType = config.getSourceType();
            reserveSelection.label = config.getDisplayLabel();
            reserveSelection.sourcePos = config.getSourcePos();
            reserveSelection.live = hasLiveSamples(channels);
            reserveSelection.settings = be.getSettings();
            // The reserve shares the channel list from the grouped map.
            reserveSelection.channels = channels;
            selection.dieselReserveSources.add(reserveSelection);
        }
    }

    public static boolean canRenderSourceWithoutChannels(StatsDisplayPanelBE be, String sourceId) {
        // A null panel, or a null or blank id, never renders without channels.
        if (be == null || sourceId == null || sourceId.isBlank()) {
            return false;
        }
        return canRenderSourceWithoutChannels(be, be.getSourceRegistry().get(sourceId));
    }

    private static boolean canRenderSourceWithoutChannels(StatsDisplayPanelBE be, SourceConfig config) {
        // Requires a battle-family type, a known position and a battle screen link found at that
        // position; anything else needs real channels.
        return be != null
                && config != null
                && isBattleSourceType(config.getSourceType())
                && config.getSourcePos() != null
                && findBattleScreenLink(be, config.getSourcePos()) != null;
    }

    private static SourceSelection buildLegacySelection(StatsDisplayPanelBE be, List<StatsDisplayPanelBE.DataChannel> channels) {
        // Uses the panel's own source type and block position, because legacy channels have no
        // registry entry.
        if (channels == null || channels.isEmpty() || !isSupported(be.getSourceType())) {
            return null;
        }

        SourceSelection selection = new SourceSelection();
        selection.sourceId = "legacy";
        selection.sourceType = be.getSourceType();
        selection.label = be.getSourceType();
        selection.sourcePos = be.getBlockPos();
        selection.live = hasLiveSamples(channels);
        selection.settings = be.getSettings();
        selection.channels = channels;
        selection.cycleIndex = 1;
        selection.cycleCount = 1;
        return selection;
    }

    private static boolean isSupported(String sourceType) {
        return SPECIALIZED_FAMILIES.contains(familyId(sourceType));
    }

    private static boolean isBattleSourceType(String sourceType) {
        return "battle.bridge".equals(familyId(sourceType));
    }

    public static boolean isAeroSourceType(String sourceType) {
        // Diesel engines count as aero sources, but process, pumpjack, burner and reserve families
        // do not.
        return switch (familyId(sourceType)) {
            case "diesel.portable_engine",
                    "diesel.engine",
                    "flight.velocity_sensor",
                    "flight.gimbal_sensor",
                    "flight.altitude_sensor",
                    "flight.docking_connector",
                    "flight.steering_wheel",
                    "sensor.laser",
                    "sensor.optical",
                    "flight.navigation_table",
                    "text.linked_typewriter",
                    "flight.air_support",
                    "flight.contraption_info" -> true;
            default -> false;
        };
    }

    private static boolean isDieselEngineSourceType(String sourceType) {
        return "diesel.engine".equals(familyId(sourceType));
    }

    private static boolean isDieselProcessSourceType(String sourceType) {
        String familyId = familyId(sourceType);
        return "diesel.process".equals(familyId)
                || "diesel.pumpjack".equals(familyId)
                || "diesel.burner".equals(familyId);
    }

    private static boolean isDieselFuelReserveSourceType(String sourceType) {
        return "diesel.reserve".equals(familyId(sourceType));
    }

    private static String familyId(String sourceType) {
        // Every type check goes through the catalog's family mapping, so it compares family ids
        // rather than raw source type strings.
        return CustomScreenSourceFamilyCatalog.familyForSourceType(sourceType).getFamilyId();
    }

    private static LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> groupBySource(List<StatsDisplayPanelBE.DataChannel> channels) {
        // LinkedHashMap keeps groups in the order their first channel appears; every channel lands
        // in exactly one group.
        LinkedHashMap<String, List<StatsDisplayPanelBE.DataChannel>> grouped = new LinkedHashMap<>();
        for (StatsDisplayPanelBE.DataChannel channel : channels) {
            grouped.computeIfAbsent(extractSourceId(channel.getId()), ignored -> new ArrayList<>()).add(channel);
        }
        return grouped;
    }

    private static String extractSourceId(String channelId) {
        // Ids without the prefix all pool under "legacy", as "speed" does.
        if (!channelId.startsWith("src_")) {
            return "legacy";
        }
        String body = channelId.substring(4);
        // "_auto_" is tried before "_line": "src_pump1_auto_flow" gives "pump1", "src_tank_line2"
        // gives "tank", and "src_abc" gives "abc". A split found at position 0 is ignored, so the
        // body is never cut to an empty id.
        int autoSplit = body.indexOf("_auto_");
        if (autoSplit > 0) {
            return body.substring(0, autoSplit);
        }
        int lineSplit = body.indexOf("_line");
        if (lineSplit > 0) {
            return body.substring(0, lineSplit);
        }
        return body;
    }

    // ── Induction heater theme ─────────────────────────────────────────

    private static int heaterTierColor(int tier) {
        // Tiers 1 to 3 each have their own colour; any other tier, including 0 or a negative one,
        // gets the fallback.
        return switch (tier) {
            case 1 -> 0xFFE0552F;
            case 2 -> 0xFFFFB020;
            case 3 -> 0xFF33D6FF;
            default -> 0xFF6A7078;
        };
    }

    private static String heaterTimeText(float seconds) {
        // Values below -0.5 return a fixed marker in place of a clock.
        if (seconds < -0.5F) return "\u221e";
        // Rounds to whole seconds and clamps at zero, so -0.3 gives "0:00" and 125.4 gives "2:05".
        // Minutes are not capped, so 3700 gives "61:40".
        int total = Math.max(0, Math.round(seconds));
        int minutes = total / 60;
        int remaining = total % 60;
        return String.format("%d:%02d", minutes, remaining);
    }
}
