/*
 * Finds the production detector's block entity through resolve, which steps down from the upper
 * half of the block. It then checks for power and for a cached server face before laying out lines
 * by the face's page kind. Item pages add flow and trend clock lines only once gathering has
 * finished. Energy pages choose between a runtime line and a trend clock, and watch and text pages
 * give one line per entry. The list is trimmed to the row count at the end, because some branches
 * add lines without checking.
 */
package com.alsator.display;

import com.alsator.blockentity.ProductionDetectorBE;
import com.alsator.blockentity.inventory.InventoryFace;
import com.alsator.inventory.core.EnergyReadout;
import com.alsator.inventory.core.FaceFormat;
import com.alsator.inventory.core.FlowClock;
import com.alsator.registry.ModBlocks;
import com.simibubi.create.api.behaviour.display.DisplaySource;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Renders the production detector's cached server face as display lines, one layout per page,
 * cut to the target's row count.
 */
public class ProductionDetectorDisplaySource extends DisplaySource {

	@Override
	protected String getTranslationKey() {
		return "inventory_display";
	}

	@Override
	public List<MutableComponent> provideText(DisplayLinkContext context, DisplayTargetStats stats) {
		ProductionDetectorBE det = resolve(context);
		if (det == null)
			return EMPTY;
		// Clamped to at least 1, so the first line of each page always survives the final trim.
		int rows = Math.max(1, stats.maxRows());
		List<MutableComponent> lines = new ArrayList<>();

		// An unpowered detector shows only the no-power line, even when it holds a snapshot.
		if (!det.feConsumer().isPowered()) {
			lines.add(Component.translatable("create_stats.inventory_display.link.no_power"));
			return lines;
		}
		InventoryFace face = det.serverFace();
		if (face == null) {
			// No snapshot yet.
			lines.add(Component.translatable("create_stats.inventory_display.link.nothing"));
			return lines;
		}
		// Arrow cases do not fall through. The break inside the item case leaves the whole switch
		// right after the items line.
		switch (face.page) {
			case CONTAINER, VAULT -> {
				// Vaults count item types, containers count used slots.
				MutableComponent items = Component.translatable("create_stats.inventory_display.link.items",
						face.title, FaceFormat.grouped(face.totalItems),
						face.page == InventoryFace.Page.VAULT
								? Integer.toString(face.totalTypes) : Integer.toString(face.usedSlots),
						Integer.toString(face.totalSlots));
				lines.add(items);
				// Flow and clock only once gathering has finished.
				if (face.gatherSeconds >= 0)
					break;
				// Reached only when gatherSeconds is negative, which this code treats as gathering
				// done. Each extra line is still held to the row count.
				if (lines.size() < rows)
					lines.add(Component.translatable("create_stats.inventory_display.link.flow",
							FaceFormat.wholeRate(face.inPerMinute), FaceFormat.wholeRate(face.outPerMinute)));
				if (lines.size() < rows)
					lines.add(clockLine(face.clock, face.clockSeconds));
			}
			case TANK, DIESEL -> {
				// Fluid pages always give a single line, with amounts formatted by
				// FaceFormat.buckets.
				lines.add(Component.translatable("create_stats.inventory_display.link.fluid",
						face.title, FaceFormat.buckets(face.fluidAmount), FaceFormat.buckets(face.fluidCapacity)));
			}
			case ENERGY -> {
				// When energyStored is false, only the plain title string is shown.
				if (face.energyStored) {
					lines.add(Component.translatable("create_stats.inventory_display.link.energy",
							face.title, FaceFormat.grouped(face.energy), FaceFormat.grouped(face.energyCapacity)));
					// A quoted runtime gets its own line; otherwise the trend clock once gathered.
					if (face.energyClock == EnergyReadout.Clock.QUOTED.ordinal()
							&& face.clock == FlowClock.Kind.RUNTIME)
						lines.add(Component.translatable(
								"create_stats.inventory_display.link.clock_runtime", clock(face.clockSeconds)));
					else if (face.energyClock != EnergyReadout.Clock.NONE.ordinal() && face.gatherSeconds < 0)
						lines.add(clockLine(face.clock, face.clockSeconds));
				} else {
					// No reading: the title alone.
					lines.add(Component.literal(face.title.getString()));
				}
			}
			case BELT -> {
				lines.add(Component.translatable("create_stats.inventory_display.link.belt",
						face.title, FaceFormat.wholeRate(face.passPerMinute)));
			}
			case WATCH_ONE, WATCH_MANY -> {
				// The check runs before each add, so the loop stops at the row count. Rows past it
				// are skipped.
				for (InventoryFace.WatchRow r : face.rows) {
					if (lines.size() >= rows)
						break;
					lines.add(Component.translatable("create_stats.inventory_display.link.watch", r.name(),
							FaceFormat.grouped(r.count()), FaceFormat.grouped(r.low()), FaceFormat.grouped(r.high())));
				}
			}
			case LINK_TEXT -> {
				// Precomputed text lines are copied as literals, up to the row count.
				for (String s : face.lines) {
					if (lines.size() >= rows)
						break;
					lines.add(Component.literal(s));
				}
			}
			// Any other page kind falls back to the nothing line.
			default -> lines.add(Component.translatable("create_stats.inventory_display.link.nothing"));
		}
		// The energy page can add two lines to a one-row target, so the list is cut here. The cut
		// is copied into a new ArrayList, so a full list is never returned as a view.
		return lines.size() <= rows ? lines : new ArrayList<>(lines.subList(0, rows));
	}

	// Trend clock: time until full for rising trends, until empty for falling ones, else "steady".
	private static MutableComponent clockLine(FlowClock.Kind trend, float seconds) {
		// RUNTIME shares the "until empty" wording with the falling trends. Every other kind reads
		// as steady.
		return switch (trend) {
			case FULL, HIGH -> Component.translatable("create_stats.inventory_display.link.clock_full", clock(seconds));
			case EMPTY, LOW, RUNTIME -> Component.translatable("create_stats.inventory_display.link.clock_empty", clock(seconds));
			default -> Component.translatable("create_stats.inventory_display.link.clock_steady");
		};
	}

	// m:ss below an hour, hours and minutes below a day, then whole days.
	static MutableComponent clock(double seconds) {
		// Negative values clamp to 0 and fractions round to the nearest second. 125.4 gives
		// "2:05", and 3599.6 rounds to 3600, which moves into the hours branch.
		long s = Math.max(0, Math.round(seconds));
		if (s < 3600) {
			return Component.literal(String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60));
		}
		// Example: 7,384 s gives 2 hours and (7384 % 3600) / 60 = 3 minutes, padded to "03".
		// 90,000 s falls through to whole days, 1.
		if (s < 86400) {
			return Component.translatable("create_stats.inventory_display.gui.clock.hm",
					Long.toString(s / 3600), String.format(Locale.ROOT, "%02d", (s % 3600) / 60));
		}
		return Component.translatable("create_stats.inventory_display.gui.clock.days", Long.toString(s / 86400));
	}

	// The detector is two blocks tall; its block entity sits in the lower half.
	private static ProductionDetectorBE resolve(DisplayLinkContext context) {
		// A null level or position, or an unloaded position, gives null, and provideText then
		// returns EMPTY.
		Level level = context.level();
		BlockPos pos = context.getSourcePos();
		if (level == null || pos == null || !level.isLoaded(pos))
			return null;
		BlockState state = level.getBlockState(pos);
		// Steps down only when the block at the position is this detector's upper half. A lower
		// half or any other block is read where it stands.
		if (state.is(ModBlocks.PRODUCTION_DETECTOR.get())
				&& state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
				&& state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
			pos = pos.below();
		// Anything other than a detector block entity at the final position gives null.
		return level.getBlockEntity(pos) instanceof ProductionDetectorBE det ? det : null;
	}
}
