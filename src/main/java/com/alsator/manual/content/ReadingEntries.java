/*
 * Builds the manual's reading-section entries as immutable data. Each private factory chains calls
 * on the builder from ManualEntry.of with the entry's id, ManualPart.READING and an icon supplier.
 * The calls add prose, a scene, specs, controls, faults and cross-references, then build(). The
 * factories use ModBlocks for icons and scene states and reference sibling entries by id string.
 * Two of them embed a FigureSheet built by the helpers at the end. entries() is the only public
 * way in, and each call rebuilds every entry.
 */
package com.alsator.manual.content;

import com.alsator.manual.ManualEntry;
import com.alsator.manual.ManualPart;
import com.alsator.manual.block.ManualSceneSpec;
import com.alsator.manual.figure.FigureSheet;
import com.alsator.registry.ModBlocks;
import com.tterrag.registrate.util.entry.ItemProviderEntry;

import java.util.List;

/**
 * Reading section: every display and instrument the manual covers.
 */
public final class ReadingEntries {

  /**
   * The only constructor is private, so the class cannot be instantiated and serves purely as a
   * holder of static factories.
   */
  private ReadingEntries() {
  }

  /**
   * Every call invokes all ten factories again, so callers get new ManualEntry objects each time
   * rather than a cached list.
   */
  public static List<ManualEntry> entries() {
    // List.of returns an unmodifiable list and throws NullPointerException if any factory returns
    // null; the list order is exactly the argument order below.
    return List.of(
        statsDisplayPanel(),
        statsDisplayMk3(),
        miniDisplay(),
        dataDial(),
        einkPanel(),
        holographicProjector(),
        holoProjectorMk3(),
        inventoryDisplay(),
        flowMeter(),
        calculator());
  }

  /**
   * The scene places four panels at (0,0,0), (1,0,0), (0,1,0) and (1,1,0), a two-by-two wall in
   * the z = 0 plane, viewed at pitch 14.
   */
  private static ManualEntry statsDisplayPanel() {
    // Each block state is passed as a lambda, so getDefaultState runs only when the scene invokes
    // the supplier, not while this entry is built. Builder calls are made in the order written, so
    // moving one changes the sequence the builder receives.
    return ManualEntry.of("stats_display_panel", ManualPart.READING, ModBlocks.STATS_DISPLAY_PANEL::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.builder()
            .at(0, 0, 0, () -> ModBlocks.STATS_DISPLAY_PANEL.getDefaultState())
            .at(1, 0, 0, () -> ModBlocks.STATS_DISPLAY_PANEL.getDefaultState())
            .at(0, 1, 0, () -> ModBlocks.STATS_DISPLAY_PANEL.getDefaultState())
            .at(1, 1, 0, () -> ModBlocks.STATS_DISPLAY_PANEL.getDefaultState())
            .pitch(14)
            .caption("create_stats.manual.entry.stats_display_panel.scene").build())
        .spec("ratings", "refresh", "res", "cap", "merge")
        .controls("controls_table", "open", "cycle", "copy", "autofill")
        .gotcha("refresh_gotcha")
        .fault("blank").fault("split")
        .ponder(ModBlocks.STATS_DISPLAY_PANEL::asStack)
        .seeAlso("stats_display_mk3", "stats_configurator", "first_reading")
        .build();
  }

  /**
   * Unlike the other entries, the spec block comes right after the heading and before the scene.
   * The scene shows the Mk3 display at x = 0 and its console block two columns over at x = 2.
   */
  private static ManualEntry statsDisplayMk3() {
    // The figure from studioFigure is attached after the studio controls. Reordering the chain
    // moves the figure relative to that heading and table.
    return ManualEntry.of("stats_display_mk3", ManualPart.READING, ModBlocks.STATS_DISPLAY_MK3::asStack)
        .hook().prose("body")
        .heading("difference")
        .spec("versus", "refresh", "text", "grid", "tiles")
        .scene(ManualSceneSpec.builder()
            .at(0, 0, 0, () -> ModBlocks.STATS_DISPLAY_MK3.getDefaultState())
            .at(2, 0, 0, () -> ModBlocks.STATS_DISPLAY_MK3_CONSOLE.getDefaultState())
            .pitch(18)
            .caption("create_stats.manual.entry.stats_display_mk3.scene").build())
        .heading("studio").prose("studio_body")
        .controls("studio_table", "screen", "compose", "instruments", "sources", "live", "alerts")
        .figure(studioFigure())
        .heading("pages").prose("pages_body")
        .tip("grid_tip")
        .gotcha("console_gotcha")
        .fault("dark").fault("no_sources")
        .ponder(ModBlocks.STATS_DISPLAY_MK3::asStack)
        .seeAlso("stats_display_panel", "power_start_here", "the_one_idea")
        .build();
  }

  /**
   * The scene is a single row of two mini displays at x = 0 and x = 1, pitched at 12. The gotcha
   * is added before the spec table here.
   */
  private static ManualEntry miniDisplay() {
    return ManualEntry.of("mini_display", ManualPart.READING, ModBlocks.MINI_DISPLAY::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.builder()
            .at(0, 0, 0, () -> ModBlocks.MINI_DISPLAY.getDefaultState())
            .at(1, 0, 0, () -> ModBlocks.MINI_DISPLAY.getDefaultState())
            .pitch(12)
            .caption("create_stats.manual.entry.mini_display.scene").build())
        .gotcha("row_gotcha")
        .spec("ratings", "width", "modes", "detail", "stale", "hold")
        .controls("controls_table", "open", "source", "detail", "accent")
        .fault("no_source").fault("stale")
        .ponder(ModBlocks.MINI_DISPLAY::asStack)
        .seeAlso("stats_display_panel", "data_dial", "first_reading")
        .build();
  }

  /**
   * ManualSceneSpec.single takes one state supplier plus the caption key, in place of the
   * coordinate builder used for multi-block scenes.
   */
  private static ManualEntry dataDial() {
    return ManualEntry.of("data_dial", ManualPart.READING, ModBlocks.DATA_DIAL::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.DATA_DIAL.getDefaultState(),
            "create_stats.manual.entry.data_dial.scene"))
        .spec("ratings", "metrics", "comparator", "sources", "stale", "hold")
        .controls("controls_table", "cycle", "mode")
        .tip("shake_tip")
        .fault("zero").fault("unsupported")
        .ponder(ModBlocks.DATA_DIAL::asStack)
        .seeAlso("mini_display", "stats_display_panel", "the_one_idea")
        .build();
  }

  /**
   * This is the only entry here without a ponder call. It is also the one that embeds
   * sourcesFigure, placed under its own "sources" heading.
   */
  private static ManualEntry einkPanel() {
    return ManualEntry.of("eink_panel", ManualPart.READING, ModBlocks.EINK_PANEL::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.EINK_PANEL.getDefaultState(),
            "create_stats.manual.entry.eink_panel.scene"))
        .spec("ratings", "metrics", "stale", "light", "power")
        .controls("controls_table", "cycle")
        .heading("sources").prose("sources_body")
        .figure(sourcesFigure())
        .gotcha("graph_gotcha")
        .fault("one_metric").fault("blank")
        .seeAlso("stats_display_panel", "mini_display", "the_one_idea")
        .build();
  }

  /**
   * The id "holographic_projector" is the string that holoProjectorMk3 lists in its seeAlso, and
   * the reverse link uses "holographic_projector_mk3".
   */
  private static ManualEntry holographicProjector() {
    return ManualEntry.of("holographic_projector", ManualPart.READING, ModBlocks.HOLOGRAPHIC_PROJECTOR::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.HOLOGRAPHIC_PROJECTOR.getDefaultState(),
            "create_stats.manual.entry.holographic_projector.scene"))
        .warning("scan_warning")
        .spec("ratings", "size", "styles", "reach", "scan", "cycle", "window")
        .controls("controls_table", "open", "style", "theme", "align", "size")
        .heading("redstone").prose("redstone_body")
        .fault("empty").fault("missing_machine")
        .ponder(ModBlocks.HOLOGRAPHIC_PROJECTOR::asStack)
        .seeAlso("holographic_projector_mk3", "signal_antennas", "stats_display_mk3")
        .build();
  }

  /**
   * The entry id is "holographic_projector_mk3", not the method name. Other entries must use that
   * id string to link here.
   */
  private static ManualEntry holoProjectorMk3() {
    return ManualEntry.of("holographic_projector_mk3", ManualPart.READING, ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3.getDefaultState(),
            "create_stats.manual.entry.holographic_projector_mk3.scene"))
        .warning("scan_warning")
        .spec("ratings", "volume", "styles", "layouts", "lanes", "reach", "calibrate")
        .controls("controls_table", "open", "style", "layout", "motion", "depth")
        .heading("depth").prose("depth_body")
        .heading("redstone").prose("redstone_body")
        .fault("flat").fault("empty")
        .ponder(ModBlocks.HOLOGRAPHIC_PROJECTOR_MK3::asStack)
        .seeAlso("holographic_projector", "stats_display_mk3", "signal_antennas")
        .build();
  }

  /**
   * The id is "inventory_display", while the icon, scene state and ponder supplier all come from
   * ModBlocks.PRODUCTION_DETECTOR. Searching by block name will not find this entry's id.
   */
  private static ManualEntry inventoryDisplay() {
    // spec is called twice, first with "ratings" and then with "bridge_table". The first argument
    // of each spec or controls call is the table's own key, and the rest are its rows.
    return ManualEntry.of("inventory_display", ManualPart.READING, ModBlocks.PRODUCTION_DETECTOR::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.PRODUCTION_DETECTOR.getDefaultState(),
            "create_stats.manual.entry.inventory_display.scene"))
        .spec("ratings", "rate", "reads", "fluids", "feed", "timeout")
        .controls("controls_table", "open")
        .heading("bridge").prose("bridge_body")
        .spec("bridge_table", "find", "hops", "range")
        .gotcha("comparator_gotcha")
        .fault("nothing").fault("bridge_lost")
        .ponder(ModBlocks.PRODUCTION_DETECTOR::asStack)
        .seeAlso("stats_display_panel", "flow_meter", "the_one_idea")
        .build();
  }

  /**
   * This entry has a single fault call and puts its controls table under the "alarm" heading
   * instead of before the faults.
   */
  private static ManualEntry flowMeter() {
    return ManualEntry.of("flow_meter", ManualPart.READING, ModBlocks.FLOW_METER::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.single(() -> ModBlocks.FLOW_METER.getDefaultState(),
            "create_stats.manual.entry.flow_meter.scene"))
        .spec("ratings", "carries", "reports", "redstone", "water")
        .gotcha("casing_gotcha")
        .heading("alarm").prose("alarm_body")
        .controls("alarm_table", "flowing", "amount")
        .fault("no_flow")
        .ponder(ModBlocks.FLOW_METER::asStack)
        .seeAlso("stats_display_panel", "inventory_display", "the_one_idea")
        .build();
  }

  /**
   * The scene repeats the two-by-two layout and pitch 14 of statsDisplayPanel, using calculator
   * blocks.
   */
  private static ManualEntry calculator() {
    return ManualEntry.of("calculator", ManualPart.READING, ModBlocks.CALCULATOR::asStack)
        .hook().prose("body")
        .heading("build").prose("build_body")
        .scene(ManualSceneSpec.builder()
            .at(0, 0, 0, () -> ModBlocks.CALCULATOR.getDefaultState())
            .at(1, 0, 0, () -> ModBlocks.CALCULATOR.getDefaultState())
            .at(0, 1, 0, () -> ModBlocks.CALCULATOR.getDefaultState())
            .at(1, 1, 0, () -> ModBlocks.CALCULATOR.getDefaultState())
            .pitch(14)
            .caption("create_stats.manual.entry.calculator.scene").build())
        .spec("ratings", "panel", "history", "pinned", "length")
        .controls("controls_table", "face", "open", "science")
        .gotcha("science_gotcha")
        .fault("science").fault("not_joined")
        .ponder(ModBlocks.CALCULATOR::asStack)
        .seeAlso("stats_display_mk3", "the_one_idea")
        .build();
  }

  /**
   * This figure is used by einkPanel. Two blocks, "create" and "stats", each feed one panel,
   * "panel", through an arrow.
   */
  private static FigureSheet sourcesFigure() {
    // Every label key below is this prefix plus a suffix, for example f + ".create.sub" for the
    // create block's subtitle.
    String f = "create_stats.manual.entry.eink_panel.figure";
    // Arrows refer to boxes by the first string given to block or panel, so renaming "create" or
    // "panel" means changing the matching arrow arguments too. Each arrow reuses its source box's
    // colour, such as 0xFFBF9150 for create.
    return FigureSheet.builder(f)
        .block("create", 0.01f, 0.06f, 0.30f, 0.42f, f + ".create", f + ".create.sub", 0xFFBF9150)
        .block("stats", 0.01f, 0.56f, 0.30f, 0.42f, f + ".stats", f + ".stats.sub", 0xFF8A5425)
        .panel("panel", 0.64f, 0.30f, 0.34f, 0.42f, f + ".panel", f + ".panel.sub", 0xFF2F5F73)
        .arrow("create", "panel", 0xFFBF9150)
        .arrow("stats", "panel", 0xFF8A5425)
        .note(0f, 1f, f + ".note", 0xFF342718)
        .build();
  }

  /**
   * This figure is used by statsDisplayMk3 and shows one fan-out: sources feed studio, and studio
   * feeds both the "wall" and "console" panels.
   */
  private static FigureSheet studioFigure() {
    // Keys derive from the stats_display_mk3 entry prefix, so the wall title becomes f + ".wall".
    String f = "create_stats.manual.entry.stats_display_mk3.figure";
    // Both studio arrows reuse the studio colour 0xFF66507F, and the two panels share 0xFF2F5F73.
    // The note call takes the same 0f, 1f arguments and colour 0xFF342718 as in sourcesFigure.
    return FigureSheet.builder(f)
        .block("sources", 0.01f, 0.10f, 0.26f, 0.44f, f + ".sources", f + ".sources.sub", 0xFF8A5425)
        .block("studio", 0.29f, 0.10f, 0.31f, 0.44f, f + ".studio", f + ".studio.sub", 0xFF66507F)
        .panel("wall", 0.62f, 0.10f, 0.38f, 0.44f, f + ".wall", f + ".wall.sub", 0xFF2F5F73)
        .panel("console", 0.62f, 0.62f, 0.38f, 0.38f, f + ".console", f + ".console.sub", 0xFF2F5F73)
        .arrow("sources", "studio", 0xFF8A5425)
        .arrow("studio", "wall", 0xFF66507F)
        .arrow("studio", "console", 0xFF66507F)
        .note(0f, 1f, f + ".note", 0xFF342718)
        .build();
  }
}
