/*
 * Draws a device-specific status panel for one data source of a display panel, either into a
 * NativeImage texture or into a rectangle of a GuiGraphics screen. Each entry point groups the
 * panel's channels by source and picks one SourceSelection, through the aeroline director, aero
 * flight deck or general source selection. It then draws the theme chrome and switches on a family
 * id derived from the selection's source type to a per-device renderer. A false return means no
 * source was selected or the family has no specialized view, so the caller can draw something
 * else. Two pieces of static client state are shared: a pinned-HUD opacity mode, switched on and
 * off around pinned drawing and read by applyPinnedHudOpacity, and a per-position aeroline
 * animation map that lives until clearClientTransientState is called.
 */
package com.alsator.renderer;

import com.alsator.blockentity.StatsDisplayPanelBE;
import com.alsator.blockentity.StatsDisplayPanelBE.DataChannel;
import com.alsator.client.PinnedAeroHudOverlay;
import com.alsator.client.battle.BattleTacticalV2Viewport3D;
import com.alsator.data.MetricType;
import com.alsator.display.DisplayTheme;
import com.alsator.display.StatsDisplaySettings;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.minecraft.util.Mth;
import com.alsator.blockentity.SourceConfig;
import com.alsator.display.CustomScreenSourceFamilyCatalog;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import com.alsator.client.battle.ClientObserverVoxelCache;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import static com.alsator.renderer.TextureGraphRenderer.drawBorder;
import static com.alsator.renderer.TextureGraphRenderer.drawHLine;
import static com.alsator.renderer.TextureGraphRenderer.drawVLine;
import static com.alsator.renderer.TextureGraphRenderer.fillRect;
import static com.alsator.renderer.TextureGraphRenderer.withAlpha;
import com.alsator.battle.DamageObserverVoxelMap;
import com.alsator.battle.BattleObserverSnapshot;
import com.alsator.blockentity.DamageObserverSettings;
import com.alsator.data.TimeSeriesStore;
import com.alsator.efficiency.EfficiencyDimension;
import com.alsator.efficiency.EfficiencyScore;
import com.alsator.efficiency.GradeScale;
import java.util.Objects;
import com.alsator.battle.BattleWeaponSnapshot;
import com.alsator.display.StatsDisplaySettings.VehiclePreset;
import com.alsator.display.VehicleForwardAuthority;

/**
 * Per-source-type visual templates. Draws a selected source as a dense,
 * animated mini-dashboard, either into a panel texture or directly in a GUI.
 * Time-based animation uses the {@code frame} counter.
 */
@OnlyIn(Dist.CLIENT)
public final class SpecializedPanelRenderer {
    /*
     * Draws dedicated panels for portable engine and diesel engine sources. Each kind has a version
     * that draws straight to the screen through GuiGraphics and a Font, and a version that paints
     * pixels into a NativeImage through BitmapFont and TextureGraphRenderer. Every entry point first
     * resolves a readout from the SourceSelection, and when that returns null it draws a "Waiting for
     * ..." placeholder instead. Otherwise it draws a header with the source label and a state badge, a
     * central visual, and a bottom row of metric cards. The tick argument drives every animation:
     * piston wobble, spoke rotation and flow connectors. The screen and texture versions use the same
     * layout arithmetic, but the screen side uses larger minimum sizes and pixel-based text
     * truncation.
     */

    /*
     * Both entry points resolve a diesel-process readout from the selected source and draw a waiting
     * message when none resolves. Otherwise they branch on the readout's source type: oil pumpjacks
     * and distillation towers get their own layouts, and every other type gets a generic stack of
     * title, valve bar, four metric cards and a flow diagram. Each layout exists twice. The texture
     * path draws into a NativeImage with the bitmap font, sized from the image, and the GUI path draws
     * through GuiGraphics at screen offsets with a Font. The frame counter is passed unchanged into
     * every animated helper, so all motion on one panel advances together.
     */

    /*
     * Draws the client-side panel layouts for an oil pumpjack, a diesel process flow and a velocity
     * sensor. Each view exists twice with the same geometry: a texture form that paints into a
     * NativeImage through fillRect-style calls taking x, y, width and height, and a GUI form that
     * paints through GuiGraphics.fill, which takes two corner points. The GUI forms use larger minimum
     * sizes and offsets. Every method is static and keeps no state between calls. Values come from a
     * DieselProcessReadout passed in, or from a VelocityReadout resolved from a SourceSelection, and
     * animation depends only on the caller's time value.
     */

    /*
     * Draws dedicated dashboards for four kinds of source (gimbal sensor, altitude sensor, docking
     * connector and steering wheel) into a NativeImage texture or, for gimbal, altitude and docking,
     * through GuiGraphics on screen. Each renderer first resolves a readout record from the
     * SourceSelection. A null readout exits early with a waiting placeholder, so the layout code never
     * sees partial data. Texture variants use BitmapFont, 8 px minimum padding and a title that
     * doubles at 360 px width; GUI variants use the vanilla Font offset by x and y, with 10 px padding
     * and wider gaps. Every size is recomputed from the target dimensions on each call, so no layout
     * state is kept between frames.
     */

    /*
     * Draws dashboards for four kinds of data source: a steering wheel, a laser sensor, an optical
     * sensor and a navigation table. The laser, optical and navigation dashboards come in two forms:
     * one painted into a NativeImage texture with BitmapFont, and one drawn on screen through
     * GuiGraphics with the game font. Every render method first resolves a typed readout record from
     * the SourceSelection and draws a waiting placeholder when that yields null. Otherwise it draws a
     * header (title, truncated source label, state badge), then a grid of metric cards whose sizes all
     * come from the target width and height. The texture forms work in image pixels from the origin,
     * while the GUI forms offset everything by the given x and y.
     */

    /*
     * Client-side drawing for three specialised stats-panel layouts: a linked typewriter, a hot air
     * burner and a contraption force solver. Each layout comes in two forms: one paints pixels into a
     * NativeImage with the bitmap font, and one draws through GuiGraphics with the game font. Both
     * forms first ask a resolve method for a readout from the shared SourceSelection. If it returns
     * null (or, for contraptions, has no live force data), they draw a waiting message and stop.
     * Otherwise they lay out a title, the source label, a state badge and a grid of metric cards, all
     * sized from the target width and height.
     */

    /*
     * Draws the aero flight-deck panel in three forms: pixels written into a NativeImage, a full-size
     * GUI, and a compact pinned-HUD GUI. Each entry point resolves one AeroFlightDeckReadout from a
     * SourceSelection and passes that same readout to every section drawer, so all cards in a frame
     * show one snapshot. Layout runs top-down: each row's y is the previous row's y plus its height
     * and a fixed gap, so changing one height moves everything below it. The left column stacks drive
     * and attitude, the right column stacks cards, and an engine/status row closes the bottom.
     */

    /*
     * Draws specialized stats-panel views in two matching forms: into a NativeImage texture with
     * BitmapFont, and onto a screen through GuiGraphics with the game font. Each aero flight-deck
     * section first draws its framed header with drawSectionTexture or drawSectionGui, which returns
     * the y where content starts. It then places values taken from an AeroFlightDeckReadout.
     * renderStressometerTexture builds a whole kinetic-load page from stress channels found on a
     * SourceSelection. Texture and GUI twins share one layout but use different padding and minimum
     * sizes, because bitmap glyphs and font metrics differ. All methods are static and write only into
     * the image or graphics passed in.
     */

    /*
     * Draws detailed dashboard panels for a stats display block: threshold control for a stockpile,
     * modular accumulator charge, kinetic stress load and capacitor bank energy. Stockpile and
     * accumulator panels come in two forms: one paints pixels into a NativeImage texture, the other
     * draws through GuiGraphics at a screen offset of left and top. Each render method first turns the
     * SourceSelection's channels into a readout; if that yields null, it draws a waiting message and
     * returns. Otherwise it stacks a header, a main gauge with captions, a row of three metric cards
     * and a lower graph or diagram, each placed from the padding and the heights above it. The tick
     * argument drives lamp animation and blinking borders.
     */

    /*
     * Draws the capacitor-bank and flow-meter panels in two forms: into a NativeImage texture through
     * TextureGraphRenderer and BitmapFont, and onto the screen through GuiGraphics. A SourceSelection
     * carries the chosen source's label and data channels. The flow-meter views read their numbers
     * straight from those channels, while the bank views take a CapacitorBankReadout and derive state
     * text and colours from it. Each top-level render method lays out a header, a main graphic and a
     * row of three metric cards from the width and height it is given, then hands those sub-rectangles
     * to the draw helpers. The tick argument drives every animation: chevron scroll, low-charge pulse
     * and border blink.
     */

    /*
     * Chooses which data source a specialized stats display panel shows, and draws flow meter conduits
     * either into a NativeImage texture or through GuiGraphics. Channels are first grouped by a source
     * id parsed from each channel id. Each group is then paired with its SourceConfig from the panel's
     * registry and kept only if its family is in the specialized set. selectSource either returns the
     * requested source or rotates through the candidates by game time. The aero builders merge several
     * flight sources into one composite selection, and diesel engines get their fuel reserve sources
     * attached. The fm* helpers share ARGB colour maths and bounds-clipped pixel fills.
     */

    /*
     * Turns the data channels of a selected source into an induction-heater panel and draws it in two
     * ways: into a NativeImage texture with BitmapFont, and onto a GuiGraphics screen with the game
     * Font. Both drawing paths first call resolveInductionHeaterReadout, which passes each metric's
     * key and display name to findMetric and folds the results into one immutable readout. A null
     * readout makes either path draw a "Waiting for heater data" placeholder instead. Otherwise each
     * path lays out a title, a tier badge, an animated coil disc with a clockwise charge arc, and coil
     * and cooking cards. The caller's tick counter drives the pulses, sparks and blinking, and nothing
     * is stored between calls.
     */

    /*
     * Draws the battle tactical panel into pixel images and picks which data source an aero display
     * should follow. A GUI call first gets or makes a texture for the panel's block position. It
     * re-bakes that texture at most every 5 ticks through renderBattleTacticalV2Texture, which draws
     * the frame, resolves a readout and chooses the micro, strip or scene layout by image width. After
     * drawing, it refreshes the voxel snapshot of each linked observer. The static maps keyed by block
     * position hold the per-panel GUI textures and smoothing records, so each panel keeps its own
     * state between frames. Separate helpers score source selections from a preferred id, channel
     * sample counts, a live bonus and a weight per source type.
     */

    /*
     * Rasterizes a battle tactical status panel into a NativeImage on the client, driven by one
     * readout snapshot and a tick counter. renderBattleTacticalV2Scene lays out a header, an integrity
     * gauge, a sensor ladder, a structure composition strip and an optional weapon dock, choosing a
     * stacked or side-by-side arrangement from the panel's aspect. The helpers keep no state of their
     * own: every sweep, scanline and pulse is derived from the ticks argument. Each draw paints over
     * earlier ones, so the backdrop goes first and the corner brackets and alarm border go last. The
     * composition strip is the one part that reads ClientObserverVoxelCache, looking up each card's
     * observer position.
     */

    /*
     * Builds the client-side battle tactical readout for a stats display panel and draws parts of it
     * into a NativeImage texture, along with small frame and metric-card helpers for both textures and
     * GuiGraphics. resolveBattleTacticalV2Readout picks a battle screen link, turns each observer
     * snapshot into a card, ranks the cards by severity and returns them with a link-freshness value
     * and an average integrity. Health values are smoothed across frames through a static map keyed by
     * panel position, which is swept of idle panels. The silhouette and weapon dock methods only draw
     * the cards they are given, so a readout must be resolved first.
     */

    /*
     * Draws an accumulator's energy readout in two layouts, a battery gauge and a three-part flow
     * diagram, and each layout comes in two matching forms. The texture form writes pixels into a
     * NativeImage through TextureGraphRenderer and BitmapFont. The GUI form paints screen coordinates
     * through GuiGraphics, using larger insets and minimums. All methods are static and keep no state:
     * every value comes from the AccumulatorReadout, the DisplayTheme colours and gameTime, and
     * gameTime advances the moving dots so that drawing once per tick animates them. The flow diagram
     * draws its header, then the input rail, core bank and output rail, then the flow lines, and draws
     * the port strip last over the bottom of the bank.
     */

    /*
     * Draws specialized stats panels in two parallel forms: rasterized into a NativeImage through
     * TextureGraphRenderer and BitmapFont, or drawn live through GuiGraphics with the game Font. Most
     * visuals come as Texture and Gui pairs that share the same layout arithmetic, with larger minimum
     * sizes and spacing in the Gui versions. The lower stress area starts in a render*Lower method,
     * which splits the space into a grade column and a right column. It builds one
     * StressHistorySnapshot and hands it to both the summary cards and the history graph. Pinned HUD
     * helpers pass their colors through applyPinnedHudOpacity, and all inputs arrive as parameters
     * rather than shared fields.
     */

    /*
     * Draws specialised sections of a stats display panel in two parallel forms: one writes pixels
     * into a NativeImage texture, the other draws through GuiGraphics with a Font. Stress history is
     * first reduced from a TimeSeriesStore to a snapshot record. It is then drawn as a framed section
     * with a line graph scaled to both the samples and the capacity. The Aeroline director views
     * resolve a readout from a SourceSelection, then stack title, mode badge, status strip, central
     * window and footer from top to bottom. The GUI variants keep animation state per controller in a
     * static map, capturing the deck each frame before sampling it with the partial tick.
     */

    /*
     * Draws an aircraft-style flight director panel in two matching forms: onto a NativeImage texture
     * through TextureGraphRenderer and BitmapFont, and onto the live screen through GuiGraphics and
     * Font. Both forms read an AerolineDirectorReadout, which wraps an AeroFlightDeckReadout of
     * per-source readouts, and an AerolineAnimatedFrame that supplies the pitch, bank and marker
     * positions for the current frame. The director window methods lay out a bank strap, a horizon
     * band and a row of three scopes, and hand each area to its own helper; status strips and footers
     * are drawn separately from the same readout. Any source readout may be null, and each step then
     * falls back to dim text or a grey colour.
     */

    /*
     * Renders the aeroline flight-deck instruments in two matching forms: an attitude horizon with a
     * guide cross, a rotating target scope, paired motion bars and an altitude arc. The Texture
     * variants paint pixels into a NativeImage through TextureGraphRenderer and BitmapFont. The Gui
     * variants draw the same geometry with GuiGraphics, drawLineGui and a Font, so any layout change
     * must be made in both to keep them alike. Every instrument reads an AeroFlightDeckReadout and a
     * DisplayTheme. The horizon also takes an AerolineAnimatedFrame for pitch, bank and guide offsets,
     * and the target scope takes a tick count for its sweep. All round shapes go through the shared
     * arc helpers at the end, which build circles from 6-degree chords.
     */

    /*
     * Draws the specialized panel sections for contraption forces and flight attitude, each in two
     * parallel forms: one rasterizes into a NativeImage through TextureGraphRenderer and BitmapFont,
     * the other draws through GuiGraphics with a Font. Readouts arrive as records whose components the
     * draw methods read directly, and a null gimbal readout switches the attitude ladder to a
     * placeholder. Each section method first draws its frame and title through the section helper,
     * then lays out content from the y it returns. Shared formatters and color pickers turn floats
     * into compact strings and packed colors.
     */

    /*
     * Client-side data holders for the specialized stats panels. Each record is an immutable snapshot
     * of one source's values: engines, fluid process blocks, flight instruments, docking, lift
     * burners, steering and a linked typewriter. Small helper methods turn the raw floats and flags
     * into label strings and ARGB colors, choosing among the shared theme colors and a few fixed ones.
     * Single readouts nest into AeroFlightDeckReadout, and that feeds AerolineAnimationState. The
     * state stores a previous and a current frame per game tick, and the renderer blends between them
     * with a partial-tick alpha. The order is fixed: capture once per tick, then sample on each render
     * frame.
     */

    /*
     * Draws the battle-board screens of a stats display panel in two parallel ways: into a NativeImage
     * pixel buffer, and through GuiGraphics with the game font. Each pair of methods does the same
     * layout arithmetic, but the texture side counts bitmap characters, about six pixels each, while
     * the GUI side measures pixels with the font and uses larger floors and gaps. A render entry
     * resolves one BattleReadout per frame and picks the board preset from the panel. It draws a
     * three-row header, then splits the content area into a hero panel on the left and a card grid on
     * the right. When there is enough height, it adds a trend and focus strip underneath. The hero
     * panels and card grids are filled from the same readout, and the tick drives the blinking alerts.
     */

    /*
     * Client-side battle-panel rendering: resolves a BattleReadout from a stats panel block entity and
     * its source selection, then draws it either into a NativeImage with BitmapFont or live through
     * GuiGraphics. resolveBattleReadout must run first, and it returns null when no battle link
     * exists, so callers check for that before drawing. The readout then feeds the card-array
     * builders, whose output drawBattleMetricGridGui lays out as a grid, and the trend and focus
     * sections. Each section has a texture variant and a GUI variant with the same structure; the GUI
     * variants use larger gaps and minimum sizes and measure text with the real font.
     */

    /*
     * Turns damage-observer snapshots from a linked battle screen into text lines, metric cards, state
     * labels and colors for a specialized stats panel. Weapon observers are ranked by a weighted risk
     * score that counts missing blocks and readiness. Observers in each category are averaged into
     * per-category summaries. These results are collected in a BattleReadout record. The line and
     * color helpers then read only from that record or from single snapshots. Nearly every helper
     * returns a placeholder or neutral color for null or empty input instead of failing.
     */

    /*
     * Sorts flight and machine readings into state badges and one-line status messages for a
     * client-side stats panel. Each readout record bundles the values for one source type together
     * with a precomputed StateInfo. The describe*State methods map raw values to a StateInfo through
     * ordered threshold checks, where the first matching branch wins. describeAeroFlightDeckState and
     * buildAeroDeckLine then walk whichever readouts are non-null in a fixed priority order, so a
     * single badge and a single sentence summarise many sources. All members are static, and no state
     * is shared between calls.
     */

    /*
     * Turns the latest readouts from a panel's bound sources into the text shown on a client-side aero
     * flight-deck panel: subtitles, footers, mode words, state badges, pilot orders, legend rows and
     * the values on the pinned cards. A readout component that is null counts as "not bound", and
     * nearly every builder walks a fixed priority chain where the first matching condition supplies
     * the whole string. buildAerolineMode picks a mode word, and buildAerolineOrder uses that word to
     * choose which of the heading, vertical and drive orders to join. describeAerolineState follows
     * the same kind of priority to pick the StateInfo badge. The methods keep no state; each call
     * reads only its arguments.
     */

    /*
     * Turns one snapshot of optional flight-deck sensor readouts into short strings, ARGB colors and
     * normalized floats for a director panel. Every helper takes an AeroFlightDeckReadout whose sensor
     * fields may each be null. It checks those fields in a fixed priority order and falls back to
     * "--", a neutral phrase, zero or theme.dim when nothing applies. The pinned text builders are
     * built on the smaller aero value helpers, and aeroPlanAngle feeds the course text, the plan cue
     * and the animated frame. No state is kept between calls, so every result is recomputed from the
     * record passed in.
     */

    /*
     * Turns the metric channels of one selected data source into typed readouts and short status
     * strings for specialized stats panels on the client. Each resolver looks up its metrics on a
     * SourceSelection with findMetric and reads the latest sample through valueOr, falling back to
     * defaults when a channel is absent or empty. It then derives percentages and flags, picks a
     * StateInfo, and chooses a trend channel. Resolvers return null when none of their core metrics
     * exist, so callers must handle null. The aero helpers then turn an assembled
     * AeroFlightDeckReadout into compact deck text and colors.
     */

    /*
     * Turns the data channels of a selected stats source into typed readout records for specialized
     * display panels, with one resolver per kind of device: gimbal, altimeter, docking connector,
     * hot-air or multi-gas emitter, contraption forces, steering wheel, laser and optical sensor. Each
     * resolver looks up its channels on a SourceSelection through findMetric. It returns null when
     * none of its key channels are present, meaning the source carries no data for that device.
     * Otherwise it fills gaps with zero or with figures derived from other channels. Flags arrive as
     * float channels and count as true only above 0.5, and every readout ends with a StateInfo built
     * by the matching describe method from the values already resolved.
     */

    /*
     * Client-only helpers that turn the data channels of a panel's bound sources into typed readout
     * records for the specialized panel views. A SourceSelection carries one source's channels (and,
     * for the aero deck, the sources grouped by type); each resolve method looks metrics up by an id
     * and a label, fills absent ones from fallbacks, derives values and picks a StateInfo. A resolve
     * method returns null when none of its key metrics is bound, and every later step accepts a null
     * part. The aero flight deck readout merges many per-type readouts, then derives heading, the
     * effective vehicle preset, the state and text lines. Both the aeroline director readout and the
     * public vehicle settings status are built on top of it.
     */

    /*
     * Client-only helpers that turn a panel's selected source into energy-accumulator readouts and
     * draw simple shapes with GuiGraphics. resolveAccumulatorReadout looks up channels in a
     * SourceSelection through findMetric, fills gaps in stored, capacity and flow rates from whichever
     * values are present, classifies the result with describeAccumulatorState and packs everything
     * into an AccumulatorReadout. Formatting helpers turn floats into short strings. The drawing
     * helpers pass every color through applyPinnedHudOpacity before filling pixels.
     */

    /**
     * Private constructor so the utility class cannot be instantiated.
     */
    private SpecializedPanelRenderer() {
    }

    /**
     * Entries in the aeroline animation map are keyed by block position and are not removed
     * anywhere in the shown code, so this is the point where all of them are discarded at once,
     * for example when client state should be reset.
     */
    public static void clearClientTransientState() {
        AEROLINE_ANIMATION.clear();
    }

    /**
     * Reads the overlay opacity once, so every colour drawn in one pinned pass fades by the same
     * factor. Because the flag is static, each call must be paired with endPinnedHudStyle in a
     * finally block, as both callers here do. Otherwise a thrown exception would leave later,
     * non-pinned panels faded as well.
     */
    private static void beginPinnedHudStyle() {
        pinnedHudStyleActive = true;
        pinnedHudStyleOpacity = PinnedAeroHudOverlay.getHudOpacity();
    }

    /**
     * Restores the neutral state, where applyPinnedHudOpacity returns colours unchanged and the
     * opacity factor is back to 1.0.
     */
    private static void endPinnedHudStyle() {
        pinnedHudStyleActive = false;
        pinnedHudStyleOpacity = 1.0f;
    }

    /**
     * Scales the alpha byte of an ARGB colour by the captured HUD opacity while pinned mode is
     * active, and leaves the colour untouched otherwise. For example, 0x80FFFFFF at opacity 0.5
     * gives 128 × 0.5 = 64, which becomes 0x40FFFFFF.
     */
    private static int applyPinnedHudOpacity(int color) {
        if (!pinnedHudStyleActive) {
            return color;
        }
        // An unsigned shift keeps the alpha in 0..255. A signed shift would turn an opaque 0xFF
        // alpha into -1.
        int alpha = (color >>> 24);
        // A zero alpha is read as a colour written without an alpha byte and treated as fully
        // opaque. So 0x00FF0000 at opacity 0.5 becomes 255 × 0.5 = 127.5, which rounds to 128 and
        // gives 0x80FF0000.
        if (alpha == 0) {
            alpha = 0xFF;
        }
        // The floor of 8 keeps pinned elements faintly visible even at opacity 0, where the result
        // would otherwise be a fully transparent alpha.
        alpha = Math.max(8, Math.round(alpha * pinnedHudStyleOpacity));
        // Puts the new alpha back over the original RGB bits. The mask drops the old alpha before
        // the OR.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Texture entry point. When the aeroline director is enabled in the settings, the director
     * selection is used and focusedSourceId is ignored. Otherwise the flight deck setting decides
     * between the flight deck selection and the general focused or automatic selection. The chrome
     * is drawn before the family switch, so a false return from the default branch still leaves
     * the image framed.
     */
    public static boolean renderSpecializedPanel(NativeImage image, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        LinkedHashMap<String, List<DataChannel>> bySource = groupBySource(channels);
        SourceSelection selection = (be.getSettings().isAerolineDirectorEnabled()
                ? buildAerolineDirectorSelection(be, bySource)
                : resolveSourceSelection(be, channels, focusedSourceId, currentTime, be.getSettings().isAeroFlightDeckEnabled()));
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        drawTextureChrome(image, theme);

        // Each family renders into the whole image. The texture path has no graph-type guard like
        // the GUI path, so it dispatches whatever the selection resolves to.
        switch (familyId(selection)) {
            case "kinetics.stressometer" -> {
                renderStressometerTexture(image, be, selection, theme, currentTime);
                return true;
            }
            case "factory.stockpile_switch" -> {
                renderStockpileTexture(image, be, selection, theme, currentTime);
                return true;
            }
            case "energy.accumulator" -> {
                renderAccumulatorTexture(image, selection, theme, currentTime);
                return true;
            }
            case "energy.capacitor_bank" -> {
                renderCapacitorBankTexture(image, selection, theme, currentTime);
                return true;
            }
            case "fluid.flow_meter" -> {
                renderFlowMeterTexture(image, selection, theme, currentTime);
                return true;
            }
            case "heat.induction_heater" -> {
                renderInductionHeaterTexture(image, selection, theme, currentTime);
                return true;
            }
            case "diesel.portable_engine" -> {
                renderPortableEngineTexture(image, selection, theme);
                return true;
            }
            case "diesel.engine" -> {
                renderDieselEngineTexture(image, selection, theme, currentTime);
                return true;
            }
            // These three diesel families share one process renderer.
            case "diesel.process", "diesel.pumpjack", "diesel.burner" -> {
                renderDieselProcessTexture(image, selection, theme, currentTime);
                return true;
            }
            case "flight.velocity_sensor" -> {
                renderVelocitySensorTexture(image, selection, theme);
                return true;
            }
            case "flight.gimbal_sensor" -> {
                renderGimbalSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.altitude_sensor" -> {
                renderAltitudeSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.docking_connector" -> {
                renderDockingConnectorTexture(image, selection, theme);
                return true;
            }
            case "flight.steering_wheel" -> {
                renderSteeringWheelTexture(image, selection, theme);
                return true;
            }
            case "sensor.laser" -> {
                renderLaserSensorTexture(image, selection, theme);
                return true;
            }
            case "sensor.optical" -> {
                renderOpticalSensorTexture(image, selection, theme);
                return true;
            }
            case "flight.navigation_table" -> {
                renderNavigationTableTexture(image, selection, theme);
                return true;
            }
            case "text.linked_typewriter" -> {
                renderLinkedTypewriterTexture(image, selection, theme);
                return true;
            }
            case "flight.air_support" -> {
                renderHotAirBurnerTexture(image, selection, theme);
                return true;
            }
            case "flight.contraption_info" -> {
                renderContraptionInfoTexture(image, selection, theme);
                return true;
            }
            case "battle.bridge" -> {
                // The battle bridge picks its view from the linked battle screen. Mode 1 uses the
                // tactical V2 texture, which receives only the source id. Any other mode, or no
                // link at all, falls back to the classic battle screen texture.
                var battleLink = findBattleScreenLink(be, selection);
                if (battleLink != null && battleLink.getBattleViewMode() == 1) {
                    renderBattleTacticalV2Texture(image, be, selection.sourceId, theme, currentTime);
                } else {
                    renderBattleScreenTexture(image, be, selection, theme, currentTime);
                }
                return true;
            }
            case "flight.aero_deck" -> {
                renderAeroFlightDeckTexture(image, selection, theme);
                return true;
            }
            case "flight.aeroline_director" -> {
                renderAerolineDirectorTexture(image, selection, theme, currentTime);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Public GUI entry that follows the panel's own aero flight deck setting to choose between the
     * deck selection and the general one.
     */
    public static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime,
                be.getSettings().isAeroFlightDeckEnabled());
    }

    /**
     * Same as the GUI entry above, but always uses the general source selection, even when the
     * panel has the flight deck enabled.
     */
    public static boolean renderStandardSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime, false);
    }

    /**
     * Stressometer-only GUI view. It uses its own stressometer source choice and skips the
     * graph-type guard of the general GUI dispatcher, so it still draws for train map, topology
     * and efficiency panels.
     */
    public static boolean renderStressometerPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime) {
        SourceSelection selection = selectStressometerSource(be, groupBySource(channels), focusedSourceId);
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        drawGuiChrome(graphics, x, y, width, height, theme);
        renderStressometerGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
        return true;
    }

    /**
     * Flight deck in a normal GUI frame, with full chrome and the full-size layout.
     */
    public static boolean renderAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime) {
        return renderAeroFlightDeckPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, false);
    }

    /**
     * Flight deck as a pinned HUD, with the faded pinned chrome and the compact layout.
     */
    public static boolean renderPinnedAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime) {
        return renderAeroFlightDeckPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, true);
    }

    /**
     * Director view in a normal GUI frame. partialTick is passed through so the director can
     * interpolate between ticks.
     */
    public static boolean renderAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick) {
        return renderAerolineDirectorPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, partialTick, false);
    }

    /**
     * Director view as a pinned HUD with the compact layout.
     */
    public static boolean renderPinnedAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick) {
        return renderAerolineDirectorPanelGUI(graphics, font, x, y, width, height, be, channels, currentTime, partialTick, true);
    }

    /**
     * The focused source is passed as null because the flight deck request builds its selection
     * from all grouped channels and never uses a focus.
     */
    private static boolean renderAeroFlightDeckPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, boolean pinnedHud) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, null, currentTime, true, pinnedHud);
    }

    /**
     * Always builds the director selection, whatever the panel settings say. The pinned variant
     * draws only the pinned chrome and compact layout inside the opacity scope. The normal variant
     * uses the standard GUI chrome and the full layout at full opacity.
     */
    private static boolean renderAerolineDirectorPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, long currentTime, float partialTick, boolean pinnedHud) {
        SourceSelection selection = buildAerolineDirectorSelection(be, groupBySource(channels));
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        if (pinnedHud) {
            beginPinnedHudStyle();
            // try/finally makes sure the static pinned-HUD flag is reset even if drawing throws.
            try {
                drawPinnedHudChrome(graphics, x, y, width, height, theme);
                renderAerolineDirectorCompactGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, partialTick);
            } finally {
                endPinnedHudStyle();
            }
        } else {
            drawGuiChrome(graphics, x, y, width, height, theme);
            renderAerolineDirectorGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, partialTick);
        }
        return true;
    }

    /**
     * Overload that defaults to non-pinned drawing.
     */
    private static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest) {
        return renderSpecializedPanelGUI(graphics, font, x, y, width, height, be, channels, focusedSourceId, currentTime, aeroFlightDeckRequest, false);
    }

    /**
     * Shared GUI dispatcher behind the public GUI entries.
     */
    private static boolean renderSpecializedPanelGUI(GuiGraphics graphics, Font font, int x, int y, int width, int height, StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest, boolean pinnedHud) {
        // Train map, topology and efficiency graph types are not drawn as specialized panels.
        if (be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.TRAIN_MAP
                || be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.TOPOLOGY
                || be.getSettings().getGraphType() == StatsDisplaySettings.GraphType.EFFICIENCY) {
            return false;
        }
        // Selection runs only after the graph-type check, so a rejected panel returns false before
        // any channel grouping is done.
        SourceSelection selection = resolveSourceSelection(be, channels, focusedSourceId, currentTime, aeroFlightDeckRequest);
        if (selection == null) {
            return false;
        }
        DisplayTheme theme = be.getSettings().getDisplayTheme();
        // In pinned mode the regular chrome is skipped. Only the aero deck branch then draws its
        // own pinned chrome, so any other family drawn with pinnedHud set gets no frame.
        if (!pinnedHud) {
            drawGuiChrome(graphics, x, y, width, height, theme);
        }

        switch (familyId(selection)) {
            case "kinetics.stressometer" -> {
                renderStressometerGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                return true;
            }
            case "factory.stockpile_switch" -> {
                renderStockpileGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                return true;
            }
            case "energy.accumulator" -> {
                renderAccumulatorGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "energy.capacitor_bank" -> {
                renderCapacitorBankGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "fluid.flow_meter" -> {
                renderFlowMeterGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "heat.induction_heater" -> {
                renderInductionHeaterGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "diesel.portable_engine" -> {
                renderPortableEngineGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "diesel.engine" -> {
                renderDieselEngineGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "diesel.process", "diesel.pumpjack", "diesel.burner" -> {
                renderDieselProcessGui(graphics, font, x, y, width, height, selection, theme, currentTime);
                return true;
            }
            case "flight.velocity_sensor" -> {
                renderVelocitySensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.gimbal_sensor" -> {
                renderGimbalSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.altitude_sensor" -> {
                renderAltitudeSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.docking_connector" -> {
                renderDockingConnectorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.steering_wheel" -> {
                renderSteeringWheelGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "sensor.laser" -> {
                renderLaserSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "sensor.optical" -> {
                renderOpticalSensorGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.navigation_table" -> {
                renderNavigationTableGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "text.linked_typewriter" -> {
                renderLinkedTypewriterGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.air_support" -> {
                renderHotAirBurnerGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "flight.contraption_info" -> {
                renderContraptionInfoGui(graphics, font, x, y, width, height, selection, theme);
                return true;
            }
            case "battle.bridge" -> {
                var battleLink = findBattleScreenLink(be, selection);
                // Unlike the texture path, the GUI path also honours a per-position force-2D
                // switch. That switch sends a mode-1 link to the classic 2D battle screen.
                boolean force2D = BattleTacticalV2Viewport3D.isForce2D(be.getBlockPos());
                if (battleLink != null && battleLink.getBattleViewMode() == 1 && !force2D) {
                    renderBattleTacticalV2Gui(graphics, x, y, width, height, be, selection.sourceId, theme, currentTime);
                } else {
                    renderBattleScreenGui(graphics, font, x, y, width, height, be, selection, theme, currentTime);
                }
                return true;
            }
            case "flight.aero_deck" -> {
                // The pinned deck is the only family here that enters pinned-HUD opacity mode
                // inside the general dispatcher.
                if (pinnedHud) {
                    beginPinnedHudStyle();
                    try {
                        drawPinnedHudChrome(graphics, x, y, width, height, theme);
                        renderAeroFlightDeckCompactGui(graphics, font, x, y, width, height, selection, theme);
                    } finally {
                        endPinnedHudStyle();
                    }
                } else {
                    renderAeroFlightDeckGui(graphics, font, x, y, width, height, selection, theme);
                }
                return true;
            }
            case "flight.aeroline_director" -> {
                // This path always passes a partial tick of 0.0f, so the director drawn through
                // the general dispatcher is not interpolated between ticks, unlike the dedicated
                // director entry points.
                renderAerolineDirectorGui(graphics, font, x, y, width, height, be.getBlockPos(), selection, theme, currentTime, 0.0f);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * A null selection is mapped to an empty source type before the string-based family lookup.
     * The switches above then fall to their default branch for any id they do not list.
     */
    private static String familyId(SourceSelection selection) {
        return familyId(selection != null ? selection.sourceType : "");
    }

    /**
     * Chooses between the flight deck selection, which is built from channels grouped by source,
     * and the general selection, which uses the focus and the current time.
     */
    private static SourceSelection resolveSourceSelection(StatsDisplayPanelBE be, List<DataChannel> channels, String focusedSourceId, long currentTime, boolean aeroFlightDeckRequest) {
        return aeroFlightDeckRequest
                ? buildAeroFlightDeckSelection(be, groupBySource(channels))
                : selectSource(be, channels, focusedSourceId, currentTime);
    }

    /**
     * Mutable holder for the chosen source and its channels. The list and map fields are created
     * eagerly, so they are never null even when a selection path leaves them unfilled.
     * aeroSourcesByType is a LinkedHashMap, so sources come back in insertion order. cycleIndex
     * and cycleCount feed the cycle indicator drawn in panel headers.
     */
    private static final class SourceSelection {
        String sourceId, sourceType, label;

        BlockPos sourcePos;

        boolean live;

        /** Short authority label of the source. */
        String authorityLabel;

        /** Settings for the resolved source, when applicable. */
        StatsDisplaySettings settings;

        /** Channels of the resolved source. */
        List<StatsDisplayPanelBE.DataChannel> channels;

        /**
         * Both collections start empty rather than null, so callers can add to them without a null
         * check; the LinkedHashMap keeps its per-type entries in insertion order.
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

        /**
         * Position and total used to build the cycle indicator in the texture header; the GUI
         * layouts do not show it.
         */
        int cycleIndex, cycleCount;
    }

    private record PortableEngineReadout(StatsDisplayPanelBE.DataChannel trendChannel,
                                         float currentBurn,
                                         float totalBurn,
                                         float burnPercent,
                                         float generatedSpeed,
                                         boolean infiniteFuel,
                                         boolean superheated,
                                         StateInfo state) {
        /**
         * The denominator is max(totalBurn, currentBurn), so the shown total is never below the
         * current value. For example, current 120 and total 80 gives "120 / 120" after BURN_TIME
         * formatting. With infinite fuel, both sides become the infinity sign.
         */
        private String burnLabel() {
            return this.infiniteFuel
                ? "\u221e / \u221e t"
                : MetricType.BURN_TIME.formatValue(this.currentBurn) + " / "
                    + MetricType.BURN_TIME.formatValue(Math.max(this.totalBurn, this.currentBurn));
        }
    }

    /**
     * Lays the panel out top to bottom: title and cycle text, source label and state badge, burn
     * bar, three metric cards, then a generated-speed sparkline filling the rest. If the readout
     * cannot be resolved, a waiting message is drawn instead.
     */
    private static void renderPortableEngineTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        PortableEngineReadout readout = resolvePortableEngineReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for engine data");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The margin grows with the width but never drops below 8. A width of 280 gives 280 / 28 =
        // 10, while a width of 140 gives 5, which is raised to 8.
        int inset = Math.max(8, width / 28);
        // Titles are drawn at double scale only on images at least 360 pixels wide.
        int textScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "PORTABLE ENGINE", inset, inset, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), width - inset, inset, theme.dim, 1);
        // The label limit is the characters that fit at 6 pixels per glyph times the scale, with
        // at least 12. At width 360, inset 12 and scale 2, that is (360 − 24) / 12 = 28
        // characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - inset * 2) / (6 * Math.max(1, textScale)))), inset, inset + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        // The 92-pixel state badge is right-aligned under the title row and coloured by the engine
        // state.
        drawBadgeTexture(image, width - inset - 92, inset + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barX = inset;
        // The bar starts 19 pixels below the title row, which leaves room for the burn label drawn
        // 11 pixels above it.
        int barY = inset + BitmapFont.textHeight(textScale) + 19;
        int barWidth = width - inset * 2;
        int barHeight = Math.max(18, height / 10);
        // The fill fraction is burnPercent / 100, so 62.5% becomes 0.625. The fixed thresholds of
        // 0.40, 0.40 and 0.85 are passed in with their colours, and the superheated flag is passed
        // along as well.
        BrassTrackerRenderer.drawHorizontalTexture(
                image,
                barX,
                barY,
                barWidth,
                barHeight,
                BlockPos.ZERO,
                trackerSlot(selection, 0),
                readout.burnPercent() / 100.0f,
                0.0f,
                0.40f,
                SAFE_ORANGE,
                0.40f,
                ALERT_AMBER,
                0.85f,
                DANGER_RED,
                readout.state().color,
                readout.superheated(),
                0L
        );
        BitmapFont.drawCentered(image, readout.burnLabel(), barX, barY - 11, barWidth, theme.text, 1);
        BitmapFont.drawCentered(
                image,
                readout.infiniteFuel() ? "INFINITE FUEL" : String.format("%.1f%% BURN", readout.burnPercent()),
                barX,
                barY + barHeight + 3,
                barWidth,
                theme.accent,
                1
        );

        int cardsY = barY + barHeight + 18;
        int cardGap = 6;
        // Three equal cards with two 6-pixel gaps. At width 280 and inset 10, that is (280 − 20 −
        // 12) / 3 = 82 pixels each after integer division.
        int cardWidth = (width - inset * 2 - cardGap * 2) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, barX, cardsY, cardWidth, cardHeight, "SPEED", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        // With infinite fuel the fuel card shows a word instead of a number and switches to the
        // SAFE_ORANGE colour.
        drawMetricCardTexture(image, barX + cardWidth + cardGap, cardsY, cardWidth, cardHeight, "FUEL", readout.infiniteFuel() ? "INFINITE" : formatCompact(readout.currentBurn()), theme, readout.infiniteFuel() ? SAFE_ORANGE : theme.text);
        drawMetricCardTexture(image, barX + (cardWidth + cardGap) * 2, cardsY, cardWidth, cardHeight, "HEAT", readout.superheated() ? "SUPER" : "NORMAL", theme, readout.superheated() ? DANGER_RED : SAFE_ORANGE);

        int sparklineY = cardsY + cardHeight + 10;
        // The sparkline takes whatever height is left above the bottom margin, but never less than
        // 18 pixels.
        drawSparklineTexture(image, barX, sparklineY, barWidth, Math.max(18, height - sparklineY - inset - 4), readout.trendChannel().getStore(), theme, theme.accent, "Generated speed");
        // A superheated engine also gets a 2-pixel border just inside the image edge in
        // DANGER_RED.
        if (readout.superheated()) {
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, DANGER_RED);
        }
    }

    /**
     * Fully opaque ARGB colours shared by the panel renderers, used as threshold and state
     * colours.
     */
    private static final int SAFE_ORANGE = 0xFFFFAA33;

    private static final int ALERT_AMBER = 0xFFFF8844;

    private static final int DANGER_RED = 0xFFFF4444;

    private static final int POWER_ON = 0xFF00CC66;

    private static final int POWER_OFF = 0xFF555555;

    private static final float ENERGY_FLOW_EPSILON = 0.01f;

    /**
     * Keyed by an immutable copy of the controller position, so a mutable BlockPos changed by a
     * caller cannot corrupt the key. Entries are created lazily by computeIfAbsent in both GUI
     * director paths.
     */
    private static final Map<BlockPos, AerolineAnimationState> AEROLINE_ANIMATION = new HashMap<>();

    private static final int PINNED_HUD_PAD = 6;

    private static final int PINNED_HUD_GAP = 6;

    private static final int PINNED_HUD_FOOTER_H = 30;

    private static final int PINNED_HUD_BADGE_W = 90;

    private static final int COMPACT_HORIZON_LABEL_PAD = 4;

    /**
     * Pinned-HUD mode read by applyPinnedHudOpacity. The defaults match the state that
     * endPinnedHudStyle restores.
     */
    private static boolean pinnedHudStyleActive = false;

    private static float pinnedHudStyleOpacity = 1.0f;

    /**
     * Stacks four bands from top to bottom: a header with a 108-pixel state badge on the right, a
     * horizontal burn tracker with a caption above and below, three metric cards, and a sparkline
     * of the trend channel that takes the remaining height.
     */
    private static void renderPortableEngineGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        PortableEngineReadout readout = resolvePortableEngineReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for engine data");
            return;
        }

        // Padding grows with width but never drops below 10. A 560-pixel panel gets 560/28 = 20,
        // and anything narrower than 280 stays at 10.
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "PORTABLE ENGINE", x + pad, y + pad - 2, theme.text);
        // Subtracting 120 keeps the label clear of the 108-pixel badge drawn at the right edge,
        // plus a small gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int innerX = x + pad;
        int barY = y + pad + 28;
        int innerWidth = width - pad * 2;
        int barHeight = Math.max(28, height / 8);
        // The burn percentage is divided by 100 to give the tracker a 0 to 1 fill fraction. The
        // remaining numbers and colours are fixed constants, and the bar border uses the state
        // colour.
        BrassTrackerRenderer.drawHorizontalGui(
            graphics,
            innerX,
            barY,
            innerWidth,
            barHeight,
            BlockPos.ZERO,
            trackerSlot(selection, 0),
            readout.burnPercent() / 100F,
            0F,
            0.4F,
            SAFE_ORANGE,
            0.4F,
            ALERT_AMBER,
            0.85F,
            DANGER_RED,
            readout.state().color,
            readout.superheated(),
            0L
        );

        // The burn label sits 12 pixels above the bar and the percentage caption 4 pixels below
        // it, which is why cardY adds 18 to clear that caption.
        graphics.drawCenteredString(font, readout.burnLabel(), x + width / 2, barY - 12, theme.text);
        graphics.drawCenteredString(font, readout.infiniteFuel() ? "INFINITE FUEL" : String.format("%.1f%% BURN", readout.burnPercent()), x + width / 2, barY + barHeight + 4, theme.accent);

        int cardY = barY + barHeight + 18;
        // Fits three cards and two 8-pixel gaps into the inner width. At width 560 with pad 20,
        // this gives (520 - 16) / 3 = 168 pixels per card.
        int cardWidth = (width - pad * 2 - 16) / 3;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, cardHeight, "SPEED", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, cardHeight, "FUEL", readout.infiniteFuel() ? "INFINITE" : formatCompact(readout.currentBurn()), theme, readout.infiniteFuel() ? SAFE_ORANGE : theme.text);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, cardHeight, "HEAT", readout.superheated() ? "SUPER" : "NORMAL", theme, readout.superheated() ? DANGER_RED : SAFE_ORANGE);

        int sparkY = cardY + cardHeight + 12;
        // The sparkline takes whatever height is left down to the bottom padding, but the 24-pixel
        // floor wins when the cards already reach near the bottom.
        drawSparklineGui(graphics, x + pad, sparkY, innerWidth, Math.max(24, y + height - sparkY - pad), readout.trendChannel().getStore(), font, theme, theme.accent, "Generated speed");
        // A superheated engine gets an extra red frame inset by one pixel around the whole panel.
        if (readout.superheated()) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, DANGER_RED);
        }
    }

    /**
     * Paints the diesel panel into a texture in three bands: a header, a flow diagram that grows
     * to fill the middle, and four cards fixed to the bottom edge. Text is painted with
     * BitmapFont, so sizes are counted in glyph cells rather than measured with a Font.
     */
    private static void renderDieselEngineTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        DieselEngineReadout readout = resolveDieselEngineReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for diesel engine data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Wide textures (360 pixels or more) use double-size title text. The label and the cycle
        // text always stay at scale 1.
        int textScale = width >= 360 ? 2 : 1;

        BitmapFont.drawString(image, selection.sourceType.toUpperCase(), pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // Truncation counts characters, assuming 6 pixels per glyph times the scale. For a
        // 512-pixel texture, pad is 18 and scale is 2, giving (512 - 36) / 12 = 39 characters,
        // with a floor of 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barHeight = Math.max(22, height / 8);
        // The cards are placed first, measured up from the bottom, so the flow diagram can take
        // the height between the header and the cards, with at least 44 pixels.
        int cardY = height - pad - barHeight;
        int flowY = pad + BitmapFont.textHeight(textScale) + 20;
        int flowHeight = Math.max(44, cardY - flowY - 8);
        int innerWidth = width - pad * 2;
        drawDieselEngineFlowTexture(image, pad, flowY, innerWidth, flowHeight, readout, theme, tick);

        // Four cards with three 6-pixel gaps, so 18 pixels are taken off before dividing by 4.
        int cardWidth = (innerWidth - 18) / 4;
        drawMetricCardTexture(image, pad, cardY, cardWidth, barHeight, "SHAFT", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardWidth + 6, cardY, cardWidth, barHeight, "OUTPUT", formatCompact(readout.generatedStress()) + " SU", theme, SAFE_ORANGE);
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 2, cardY, cardWidth, barHeight, "RESERVE", readout.reserveCardValue(), theme, readout.fuelColor(theme));
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 3, cardY, cardWidth, barHeight, "BURN", readout.flowLabel(), theme, readout.state().color);
    }

    /**
     * Screen version of the texture diesel panel, with the same bands. It uses 8-pixel card gaps
     * (hence minus 24), a 30-pixel card floor and Font-based truncation.
     */
    private static void renderDieselEngineGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme, long tick) {
        DieselEngineReadout readout = resolveDieselEngineReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for diesel engine data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, selection.sourceType.toUpperCase(), x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int barHeight = Math.max(30, height / 8);
        int cardY = y + height - pad - barHeight;
        int flowY = y + pad + 28;
        // The diagram floor is 54 pixels here, compared with 44 on the texture, because screen
        // text is taller than the bitmap glyphs.
        int flowHeight = Math.max(54, cardY - flowY - 12);
        int innerWidth = width - pad * 2;
        drawDieselEngineFlowGui(graphics, font, x + pad, flowY, innerWidth, flowHeight, readout, theme, tick);

        int cardWidth = (innerWidth - 24) / 4;
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, barHeight, "SHAFT", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, barHeight, "OUTPUT", formatCompact(readout.generatedStress()) + " SU", theme, SAFE_ORANGE);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, barHeight, "RESERVE", readout.reserveCardValue(), theme, readout.fuelColor(theme));
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 3, cardY, cardWidth, barHeight, "BURN", readout.flowLabel(), theme, readout.state().color);
    }

    /**
     * Splits the box into three columns from left to right: the fuel or reserve gauge, the engine
     * manifold with animated cylinders, and the shaft bus with rotating spokes. Two flow
     * connectors, drawn last, join the columns at mid-height so they sit on top of the borders.
     */
    private static void drawDieselEngineFlowTexture(NativeImage image, int x, int y, int width, int height, DieselEngineReadout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        int innerX = x + 8;
        int innerY = y + 8;
        int innerW = Math.max(24, width - 16);
        int innerH = Math.max(28, height - 20);
        int gap = Math.max(6, width / 38);
        // The fuel and bus columns get 26 and 27 percent of the width left after two gaps, and the
        // manifold takes the rest. For innerW 460 and gap 12, this gives fuel 113, bus 117 and
        // manifold 206. The minimum clamps can make the columns add up to more than innerW on
        // narrow panels.
        int fuelW = Math.max(48, (innerW - gap * 2) * 26 / 100);
        int busW = Math.max(48, (innerW - gap * 2) * 27 / 100);
        int manifoldW = Math.max(58, innerW - fuelW - busW - gap * 2);
        int fuelX = innerX;
        int manifoldX = fuelX + fuelW + gap;
        int busX = manifoldX + manifoldW + gap;

        int fuelColor = readout.fuelColor(theme);
        // When the readout reports linked reserves, the gauge, its title and its caption switch
        // from the engine's own tank to the linked reserve.
        float fillPercent = readout.reserveLinks() > 0F ? readout.reservePercent() : readout.fuelPercent();
        TextureGraphRenderer.drawBorder(image, fuelX, innerY, fuelW, innerH, 1, fuelColor);
        BitmapFont.drawCentered(image, readout.reserveLinks() > 0F ? "LINKED RESERVE" : "ENGINE TANK", fuelX, innerY + 5, fuelW, theme.dim, 1);
        int slotPad = Math.max(2, fuelW / 18);
        int slotW = Math.max(6, (fuelW - slotPad * 4) / 3);
        int slotH = Math.max(14, innerH - 31);
        int slotY = innerY + 18;
        // The three slots are drawn the same way and filled to the same level, so together they
        // read as one gauge.
        for (int slot = 0; slot < 3; slot++) {
            int slotX = fuelX + slotPad + slot * (slotW + slotPad);
            TextureGraphRenderer.drawBorder(image, slotX, slotY, slotW, slotH, 1, darken(theme.border, 0.8F));
            // The fill is scaled to the slot's inner height and clamped, so percentages below 0 or
            // above 100 stay inside the border. A 40-pixel slot at 50 percent fills round(38 *
            // 0.5) = 19 rows, measured up from the bottom.
            int fillH = Math.max(0, Math.min(slotH - 2, Math.round((slotH - 2) * fillPercent / 100F)));
            if (fillH > 0) {
                TextureGraphRenderer.fillRect(image, slotX + 1, slotY + slotH - 1 - fillH, slotW - 2, fillH, fuelColor);
            }
        }
        // The caption is cut to (fuelW - 4) / 6 characters, with at least 6, to fit the 6-pixel
        // bitmap glyph width.
        BitmapFont.drawCentered(image, truncate(readout.reserveLinks() > 0F ? readout.reserveLabel() : readout.fuelLabel(), Math.max(6, (fuelW - 4) / 6)), fuelX, innerY + innerH - 10, fuelW, theme.text, 1);

        TextureGraphRenderer.drawBorder(image, manifoldX, innerY, manifoldW, innerH, 1, readout.state().color);
        TextureGraphRenderer.fillRect(image, manifoldX + 4, innerY + innerH / 2 - 8, manifoldW - 8, 16, darken(theme.graphBg, 0.72F));
        BitmapFont.drawCentered(image, "ENGINE MANIFOLD", manifoldX, innerY + 5, manifoldW, theme.dim, 1);
        // The rounded engine count is clamped to 2 through 5 cylinders, so one engine still shows
        // two and eight engines show five.
        int cylinderCount = Math.max(2, Math.min(5, Math.round(readout.engineCount())));
        int cylPad = Math.max(2, manifoldW / 22);
        // Leaves cylinderCount + 1 pads (one before each cylinder and one after the last) and
        // splits the rest evenly, with a 6-pixel floor.
        int cylW = Math.max(6, (manifoldW - cylPad * (cylinderCount + 1)) / cylinderCount);
        int cylCenterY = innerY + innerH / 2 - 5;
        for (int cyl = 0; cyl < cylinderCount; cyl++) {
            int cylX = manifoldX + cylPad + cyl * (cylW + cylPad);
            // Each cylinder bobs up to 3 pixels on a sine of the tick, offset by 5 ticks per
            // cylinder so they move out of step. When the engine is not running, the pistons sit
            // still at the centre and are drawn in the dim colour.
            int wobble = readout.running() ? (int)Math.round(Math.sin((tick + cyl * 5L) * 0.35) * 3.0) : 0;
            TextureGraphRenderer.fillRect(image, cylX, cylCenterY - 11, cylW, 22, darken(theme.border, 0.75F));
            TextureGraphRenderer.fillRect(image, cylX + 1, cylCenterY - 2 + wobble, Math.max(1, cylW - 2), 5, readout.running() ? fuelColor : theme.dim);
        }
        BitmapFont.drawCentered(image, truncate(readout.statusLine(), Math.max(8, (manifoldW - 4) / 6)), manifoldX, innerY + innerH - 10, manifoldW, readout.state().color, 1);

        TextureGraphRenderer.drawBorder(image, busX, innerY, busW, innerH, 1, theme.accent);
        BitmapFont.drawCentered(image, "SHAFT BUS", busX, innerY + 5, busW, theme.dim, 1);
        int busCenterX = busX + busW / 2;
        int busCenterY = innerY + innerH / 2;
        // The hub radius is a fifth of the smaller bus dimension, with a floor of 7 pixels.
        int radius = Math.max(7, Math.min(busW, innerH) / 5);
        TextureGraphRenderer.fillCircle(image, busCenterX, busCenterY, radius, darken(theme.graphBg, 0.62F));
        // A square border around the hub lights up in the accent colour only when generated speed
        // is above 0.01.
        TextureGraphRenderer.drawBorder(image, busCenterX - radius, busCenterY - radius, radius * 2, radius * 2, 1, readout.generatedSpeed() > 0.01F ? theme.accent : theme.dim);
        // The spoke angle advances 0.18 radians per tick regardless of speed. The three spokes are
        // spaced 120 degrees apart.
        double baseAngle = tick * 0.18;
        for (int spoke = 0; spoke < 3; spoke++) {
            double angle = baseAngle + spoke * Math.PI * 2.0 / 3.0;
            TextureGraphRenderer.drawLine(image, busCenterX, busCenterY, busCenterX + (int)Math.round(Math.cos(angle) * radius), busCenterY + (int)Math.round(Math.sin(angle) * radius), theme.accent);
        }
        BitmapFont.drawCentered(image, MetricType.RPM.formatValue(readout.generatedSpeed()), busX, innerY + innerH - 20, busW, theme.text, 1);
        BitmapFont.drawCentered(image, formatCompact(readout.generatedStress()) + " SU", busX, innerY + innerH - 10, busW, SAFE_ORANGE, 1);

        // The fuel-to-manifold connector is active while fuel is flowing or any reserve remains.
        // The manifold-to-bus connector is active while the engine runs or the shaft turns.
        drawAccumulatorFlowTexture(image, fuelX + fuelW, manifoldX, innerY + innerH / 2, true, readout.hasFuelFlow() || readout.reserveAmount() > 0F, fuelColor, theme, tick);
        drawAccumulatorFlowTexture(image, manifoldX + manifoldW, busX, innerY + innerH / 2, true, readout.running() || readout.generatedSpeed() > 0.01F, theme.accent, theme, tick);
    }

    /**
     * Draws a titled card with a 3-pixel strip of darkened colour along the top and the value
     * centred below. The value is truncated by glyph count, like the other texture text.
     */
    private static void drawDieselNodeTexture(NativeImage image, int x, int y, int width, int height, String title, String value, int color, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.82F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, color);
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 3, darken(color, 0.86F));
        BitmapFont.drawCentered(image, title, x, y + 7, width, theme.dim, 1);
        BitmapFont.drawCentered(image, truncate(value, Math.max(4, (width - 8) / 6)), x, y + height / 2 + 1, width, color, 1);
    }

    /**
     * Screen copy of the texture flow diagram with larger minimums (gap 8, side columns 58,
     * manifold 72). Text is truncated by measured pixel width through truncateGui instead of by
     * character count.
     */
    private static void drawDieselEngineFlowGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, DieselEngineReadout readout, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);

        int innerX = x + 8;
        int innerY = y + 8;
        int innerW = Math.max(24, width - 16);
        int innerH = Math.max(36, height - 20);
        int gap = Math.max(8, width / 38);
        int fuelW = Math.max(58, (innerW - gap * 2) * 26 / 100);
        int busW = Math.max(58, (innerW - gap * 2) * 27 / 100);
        int manifoldW = Math.max(72, innerW - fuelW - busW - gap * 2);
        int fuelX = innerX;
        int manifoldX = fuelX + fuelW + gap;
        int busX = manifoldX + manifoldW + gap;

        int fuelColor = readout.fuelColor(theme);
        float fillPercent = readout.reserveLinks() > 0F ? readout.reservePercent() : readout.fuelPercent();
        borderGui(graphics, fuelX, innerY, fuelW, innerH, fuelColor);
        graphics.drawCenteredString(font, readout.reserveLinks() > 0F ? "LINKED RESERVE" : "ENGINE TANK", fuelX + fuelW / 2, innerY + 7, theme.dim);
        int slotPad = Math.max(3, fuelW / 18);
        int slotW = Math.max(8, (fuelW - slotPad * 4) / 3);
        int slotH = Math.max(20, innerH - 35);
        int slotY = innerY + 20;
        for (int slot = 0; slot < 3; slot++) {
            int slotX = fuelX + slotPad + slot * (slotW + slotPad);
            borderGui(graphics, slotX, slotY, slotW, slotH, darken(theme.border, 0.8F));
            // GuiGraphics.fill takes two corner points rather than a width and height, so the fill
            // runs from slotX + 1 to slotX + slotW - 1 and ends one row above the slot's bottom
            // border.
            int fillH = Math.max(0, Math.min(slotH - 2, Math.round((slotH - 2) * fillPercent / 100F)));
            if (fillH > 0) {
                graphics.fill(slotX + 1, slotY + slotH - 1 - fillH, slotX + slotW - 1, slotY + slotH - 1, fuelColor);
            }
        }
        // 9 is the font line height
        graphics.drawCenteredString(font, truncateGui(font, readout.reserveLinks() > 0F ? readout.reserveLabel() : readout.fuelLabel(), fuelW - 6), fuelX + fuelW / 2, innerY + innerH - 9 - 2, theme.text);

        // The manifold border and status line both use the state colour, so the state can be read
        // without looking at the badge.
        borderGui(graphics, manifoldX, innerY, manifoldW, innerH, readout.state().color);
        graphics.fill(manifoldX + 4, innerY + innerH / 2 - 10, manifoldX + manifoldW - 4, innerY + innerH / 2 + 10, darken(theme.graphBg, 0.72F));
        graphics.drawCenteredString(font, "ENGINE MANIFOLD", manifoldX + manifoldW / 2, innerY + 7, theme.dim);
        int cylinderCount = Math.max(2, Math.min(5, Math.round(readout.engineCount())));
        int cylPad = Math.max(3, manifoldW / 22);
        int cylW = Math.max(7, (manifoldW - cylPad * (cylinderCount + 1)) / cylinderCount);
        int cylCenterY = innerY + innerH / 2 - 6;
        for (int cyl = 0; cyl < cylinderCount; cyl++) {
            int cylX = manifoldX + cylPad + cyl * (cylW + cylPad);
            // The screen wobble amplitude is 4 pixels, and the cylinders are 26 pixels tall here
            // compared with 22 on the texture.
            int wobble = readout.running() ? (int)Math.round(Math.sin((tick + cyl * 5L) * 0.35) * 4.0) : 0;
            graphics.fill(cylX, cylCenterY - 13, cylX + cylW, cylCenterY + 13, darken(theme.border, 0.75F));
            graphics.fill(cylX + 1, cylCenterY - 3 + wobble, cylX + cylW - 1, cylCenterY + 3 + wobble, readout.running() ? fuelColor : theme.dim);
        }
        graphics.drawCenteredString(font, truncateGui(font, readout.statusLine(), manifoldW - 6), manifoldX + manifoldW / 2, innerY + innerH - 9 - 2, readout.state().color);

        borderGui(graphics, busX, innerY, busW, innerH, theme.accent);
        graphics.drawCenteredString(font, "SHAFT BUS", busX + busW / 2, innerY + 7, theme.dim);
        int busCenterX = busX + busW / 2;
        int busCenterY = innerY + innerH / 2;
        // The hub floor is 8 pixels. Unlike the texture version, no square ring is drawn around
        // it.
        int radius = Math.max(8, Math.min(busW, innerH) / 5);
        fillCircleGui(graphics, busCenterX, busCenterY, radius, darken(theme.graphBg, 0.62F));
        double baseAngle = tick * 0.18;
        for (int spoke = 0; spoke < 3; spoke++) {
            double angle = baseAngle + spoke * Math.PI * 2.0 / 3.0;
            drawLineGui(graphics, busCenterX, busCenterY, busCenterX + (int)Math.round(Math.cos(angle) * radius), busCenterY + (int)Math.round(Math.sin(angle) * radius), theme.accent);
        }
        // Speed and stress are stacked one font line apart above the bottom border, at 20 and 11
        // pixels up from the bottom edge.
        graphics.drawCenteredString(font, MetricType.RPM.formatValue(readout.generatedSpeed()), busX + busW / 2, innerY + innerH - 9 * 2 - 2, theme.text);
        graphics.drawCenteredString(font, formatCompact(readout.generatedStress()) + " SU", busX + busW / 2, innerY + innerH - 9 - 2, SAFE_ORANGE);

        drawAccumulatorFlowGui(graphics, fuelX + fuelW, manifoldX, innerY + innerH / 2, true, readout.hasFuelFlow() || readout.reserveAmount() > 0F, fuelColor, theme, tick);
        drawAccumulatorFlowGui(graphics, manifoldX + manifoldW, busX, innerY + innerH / 2, true, readout.running() || readout.generatedSpeed() > 0.01F, theme.accent, theme, tick);
    }

    /**
     * Screen version of the texture node card. Its coloured top strip covers rows y + 1 through y
     * + 4, one row thicker than the texture's 3-pixel strip.
     */
    private static void drawDieselNodeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, String title, String value, int color, DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.82F));
        borderGui(graphics, x, y, width, height, color);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 5, darken(color, 0.86F));
        graphics.drawCenteredString(font, title, x + width / 2, y + 8, theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8), x + width / 2, y + height / 2 + 2, color);
    }

    /**
     * Order matters: the null readout is handled first, then the two dedicated layouts. The
     * generic layout below only runs for other source types.
     */
    private static void renderDieselProcessTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long frame) {
        DieselProcessReadout readout = resolveDieselProcessReadout(selection);
        // A null readout means no diesel data could be resolved, so the whole panel becomes a
        // placeholder message instead of partial gauges.
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for diesel plant data");
            return;
        }
        if ("Oil Pumpjack".equals(readout.sourceType())) {
            renderOilPumpjackTexture(image, selection, readout, theme, frame);
            return;
        }
        if ("Diesel Distillation Tower".equals(readout.sourceType())) {
            renderDieselDistillationTexture(image, selection, readout, theme, frame);
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Margin scales with width but never drops below 8px. At 560px wide it is 20; at 128px,
        // 128/28 gives 4, so 8 is used.
        int margin = Math.max(8, width / 28);
        // Titles are drawn at double size from 360px up; the cycle text, subtitle and badge text
        // stay at scale 1.
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, selection.sourceType.toUpperCase(), margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        // The character budget assumes 6px per glyph times the title scale, with a floor of 12. At
        // width 560, margin 20 and scale 2 this is (560 - 40) / 12 = 43 characters. Math.max(1,
        // scale) only guards the divisor.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))), margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        // The badge is 92px wide and right-aligned on the subtitle row, so the subtitle can run
        // underneath it when the label is long.
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int valveX = margin;
        int valveY = margin + BitmapFont.textHeight(scale) + 20;
        int valveW = width - margin * 2;
        // The bar is a tenth of the height with an 18px floor, so a 320px image gives 32px.
        int valveH = Math.max(18, height / 10);
        // fillPercent is a 0–100 value, and the tracker takes it divided down to a 0–1 fraction.
        // The readout's processing flag and the frame are forwarded so the tracker can animate.
        BrassTrackerRenderer.drawHorizontalTexture(image, valveX, valveY, valveW, valveH, BlockPos.ZERO, trackerSlot(selection, 28),
            readout.fillPercent() / 100f, 0f, 0.20f, DANGER_RED, 0.20f, ALERT_AMBER, 0.80f, SAFE_ORANGE,
                readout.state().color, readout.processing(), frame);
        // The volume label sits 11px above the bar, inside the 20px gap left below the subtitle.
        BitmapFont.drawCentered(image, readout.volumeLabel(), valveX, valveY - 11, valveW, theme.text, 1);
        BitmapFont.drawCentered(image, readout.topLine(), valveX, valveY + valveH + 3, valveW, readout.state().color, 1);

        int cardY = valveY + valveH + 18;
        // Four cards share the inner width, minus three 6px gaps (18px). At width 560 and margin
        // 20 each card is (560 - 40 - 18) / 4 = 125px, and card i starts at valveX + 131 * i.
        int cardW = (width - margin * 2 - 18) / 4;
        int cardH = Math.max(22, height / 8);
        drawMetricCardTexture(image, valveX, cardY, cardW, cardH, "FILL", String.format("%.1f%%", readout.fillPercent()), theme, readout.fillColor(theme));
        // The PROCESS card is tinted only while the readout reports processing; otherwise it uses
        // the dim theme colour.
        drawMetricCardTexture(image, valveX + cardW + 6, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.processing() ? SAFE_ORANGE : theme.dim);
        drawMetricCardTexture(image, valveX + (cardW + 6) * 2, cardY, cardW, cardH, readout.auxLabel(), readout.auxValue(), theme, theme.accent);
        drawMetricCardTexture(image, valveX + (cardW + 6) * 3, cardY, cardW, cardH, "BLOCKS", formatCompact(readout.blocks()), theme, theme.text);

        int flowY = cardY + cardH + 10;
        // The flow diagram takes what is left down to the bottom margin but keeps at least 38px.
        // On short images it can therefore extend past the margin.
        int flowH = Math.max(38, height - flowY - margin);
        drawDieselProcessFlowTexture(image, valveX, flowY, valveW, flowH, readout, theme, frame);
    }

    /**
     * Mirrors the texture layout in screen space. The differences are larger minimum sizes, 8px
     * card gaps and no cycle indicator.
     */
    private static void renderDieselProcessGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                               SourceSelection selection, DisplayTheme theme, long frame) {
        DieselProcessReadout readout = resolveDieselProcessReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, x, y, width, height, theme, "Waiting for diesel plant data");
            return;
        }
        if ("Oil Pumpjack".equals(readout.sourceType())) {
            renderOilPumpjackGui(g, font, x, y, width, height, selection, readout, theme, frame);
            return;
        }
        if ("Diesel Distillation Tower".equals(readout.sourceType())) {
            renderDieselDistillationGui(g, font, x, y, width, height, selection, readout, theme, frame);
            return;
        }
        int margin = Math.max(10, width / 28);
        g.drawString(font, selection.sourceType.toUpperCase(), x + margin, y + margin - 2, theme.text);
        // Subtracting 120px leaves room for the 108px badge plus spacing, so the truncated label
        // does not run under it.
        g.drawString(font, truncateGui(font, selection.label, width - margin * 2 - 120), x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(g, font, x + width - margin - 108, y + margin - 2, 108, 16, readout.state().label, readout.state().color);

        int valveX = x + margin;
        int valveY = y + margin + 28;
        int valveW = width - margin * 2;
        int valveH = Math.max(28, height / 8);
        BrassTrackerRenderer.drawHorizontalGui(g, valveX, valveY, valveW, valveH, BlockPos.ZERO, trackerSlot(selection, 28),
            readout.fillPercent() / 100f, 0f, 0.20f, DANGER_RED, 0.20f, ALERT_AMBER, 0.80f, SAFE_ORANGE,
                readout.state().color, readout.processing(), frame);
        g.drawCenteredString(font, readout.volumeLabel(), x + width / 2, valveY - 12, theme.text);
        g.drawCenteredString(font, readout.topLine(), x + width / 2, valveY + valveH + 4, readout.state().color);

        int cardY = valveY + valveH + 18;
        // Three 8px gaps between four cards account for the 24px subtracted here.
        int cardW = (width - margin * 2 - 24) / 4;
        int cardH = Math.max(30, height / 8);
        drawMetricCardGui(g, font, x + margin, cardY, cardW, cardH, "FILL", String.format("%.1f%%", readout.fillPercent()), theme, readout.fillColor(theme));
        drawMetricCardGui(g, font, x + margin + cardW + 8, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.processing() ? SAFE_ORANGE : theme.dim);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 2, cardY, cardW, cardH, readout.auxLabel(), readout.auxValue(), theme, theme.accent);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 3, cardY, cardW, cardH, "BLOCKS", formatCompact(readout.blocks()), theme, theme.text);

        int flowY = cardY + cardH + 12;
        // Height is measured from the panel's own y offset, unlike the texture version which
        // starts at zero. The 48px floor can push it below the panel bottom.
        int flowH = Math.max(48, y + height - flowY - margin);
        drawDieselProcessFlowGui(g, font, x + margin, flowY, valveW, flowH, readout, theme, frame);
    }

    /**
     * This layout is built bottom-up. Cards are pinned to the bottom margin first, and the tower
     * diagram gets whatever height remains between the header and the cards.
     */
    private static void renderDieselDistillationTexture(NativeImage image, SourceSelection selection,
                                                        DieselProcessReadout readout, DisplayTheme theme, long frame) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;

        BitmapFont.drawString(image, "DISTILLATION TOWER", margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))),
                margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int cardH = Math.max(22, height / 8);
        // Anchoring the cards to the image bottom keeps them in place regardless of how tall the
        // diagram ends up.
        int cardY = height - margin - cardH;
        int cardW = (width - margin * 2 - 18) / 4;
        drawMetricCardTexture(image, margin, cardY, cardW, cardH, "CRUDE", readout.volumeLabel(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, margin + cardW + 6, cardY, cardW, cardH, "HEAT", readout.heatLabel(), theme, readout.heatColor(theme));
        drawMetricCardTexture(image, margin + (cardW + 6) * 2, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.state().color);
        drawMetricCardTexture(image, margin + (cardW + 6) * 3, cardY, cardW, cardH, "TOWER", readout.towerShapeLabel(), theme, theme.text);

        int diagramY = margin + BitmapFont.textHeight(scale) + 22;
        // The 54px floor wins when the gap between header and cards is small, and then the diagram
        // overlaps the card row.
        int diagramH = Math.max(54, cardY - diagramY - 8);
        drawDistillationTowerDiagramTexture(image, margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

    /**
     * GUI twin of the distillation texture layout, with cards pinned to the bottom of the given
     * area and a 74px minimum diagram.
     */
    private static void renderDieselDistillationGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                                    SourceSelection selection, DieselProcessReadout readout,
                                                    DisplayTheme theme, long frame) {
        int margin = Math.max(10, width / 28);
        g.drawString(font, "DISTILLATION TOWER", x + margin, y + margin - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, width - margin * 2 - 120), x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(g, font, x + width - margin - 108, y + margin - 2, 108, 16, readout.state().label, readout.state().color);

        int cardH = Math.max(30, height / 8);
        int cardY = y + height - margin - cardH;
        int cardW = (width - margin * 2 - 24) / 4;
        drawMetricCardGui(g, font, x + margin, cardY, cardW, cardH, "CRUDE", readout.volumeLabel(), theme, readout.fillColor(theme));
        drawMetricCardGui(g, font, x + margin + cardW + 8, cardY, cardW, cardH, "HEAT", readout.heatLabel(), theme, readout.heatColor(theme));
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 2, cardY, cardW, cardH, "PROCESS", String.format("%.1f%%", readout.processPercent()), theme, readout.state().color);
        drawMetricCardGui(g, font, x + margin + (cardW + 8) * 3, cardY, cardW, cardH, "TOWER", readout.towerShapeLabel(), theme, theme.text);

        int diagramY = y + margin + 28;
        int diagramH = Math.max(74, cardY - diagramY - 10);
        drawDistillationTowerDiagramGui(g, font, x + margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

    /**
     * Lays out a crude node on the left, a centred tower, and gasoline and diesel nodes on the
     * right aligned with the tower's top and bottom. Animated connectors join the nodes to the
     * tower, with bubbles and a centred status line on top.
     */
    private static void drawDistillationTowerDiagramTexture(NativeImage image, int x, int y, int width, int height,
                                                            DieselProcessReadout readout, DisplayTheme theme, long frame) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        int sideW = Math.max(44, width / 5);
        int sideH = Math.max(18, height / 5);
        int towerW = Math.max(34, width / 6);
        // The tower leaves 22px below it for the heat bar, with a 48px floor.
        int towerH = Math.max(48, height - 22);
        int cx = x + width / 2;
        int towerX = cx - towerW / 2;
        int towerY = y + 10;
        int crudeX = x + 8;
        int crudeY = y + height / 2 - sideH / 2;
        int outX = x + width - sideW - 8;
        int gasY = towerY + 2;
        // The diesel node's bottom edge sits 2px above the tower's bottom, mirroring the gasoline
        // node's 2px offset at the top.
        int dieselY = towerY + towerH - sideH - 2;

        // The crude node shows a whole-number percentage, or EMPTY when the fill is exactly zero
        // or less.
        drawDieselNodeTexture(image, crudeX, crudeY, sideW, sideH, "CRUDE",
                readout.fillPercent() > 0 ? String.format("%.0f%%", readout.fillPercent()) : "EMPTY",
                readout.fillColor(theme), theme);
        drawDieselNodeTexture(image, outX, gasY, sideW, sideH, "GASOLINE", readout.processing() ? "VAPOR" : "HOLD",
                ALERT_AMBER, theme);
        drawDieselNodeTexture(image, outX, dieselY, sideW, sideH, "DIESEL", readout.processing() ? "FLOW" : "HOLD",
                SAFE_ORANGE, theme);

        TextureGraphRenderer.fillRect(image, towerX, towerY, towerW, towerH, darken(theme.graphBg, 0.68f));
        TextureGraphRenderer.drawBorder(image, towerX, towerY, towerW, towerH, 2, readout.state().color);
        // Tray count is the rounded tower height clamped to 3..8. The loop draws one fewer
        // separator, splitting the tower into equal bands: a height of 5.4 rounds to 5 and gives
        // lines at 1/5 through 4/5 of towerH.
        int shown = Math.max(3, Math.min(8, Math.round(readout.towerHeight())));
        for (int i = 1; i < shown; i++) {
            int ty = towerY + i * towerH / shown;
            TextureGraphRenderer.fillRect(image, towerX + 3, ty, towerW - 6, 1, darken(theme.border, 0.82f));
        }
        // Fill is clamped to 0..1 of the inner height, which is inset 3px at top and bottom. With
        // towerH 100 and 50% fill, round(94 * 0.5) = 47px rises from the inner bottom edge.
        int fillH = Math.round((towerH - 6) * Mth.clamp(readout.fillPercent() / 100f, 0f, 1f));
        if (fillH > 0) {
            TextureGraphRenderer.fillRect(image, towerX + 3, towerY + towerH - 3 - fillH, towerW - 6,
                    fillH, darken(readout.fillColor(theme), 0.58f));
        }
        // The heat strip sits 2px under the tower and is at least 4px tall, tinted by the
        // readout's heat colour.
        TextureGraphRenderer.fillRect(image, towerX + 5, towerY + towerH + 2, towerW - 10, Math.max(4, height / 16),
                readout.heatColor(theme));

        // Rising bubbles inside the tower while it is processing
        if (readout.processing()) {
            int span = Math.max(8, towerH - 12);
            for (int i = 0; i < 8; i++) {
                // Each bubble's phase advances 2px per frame and wraps at span. Bubbles are offset
                // by span/8 so they start spread along the column.
                int phase = Math.floorMod((int) (frame * 2 + i * span / 8), span);
                // Horizontal position drifts one pixel per frame, shifted 7px per bubble.
                // Math.max(1, ...) keeps the modulus non-zero.
                int px = towerX + 6 + Math.floorMod((int) (frame + i * 7L), Math.max(1, towerW - 12));
                // Subtracting the phase from a fixed bottom point makes each bubble climb, then
                // jump back to the bottom when the phase wraps.
                int py = towerY + towerH - 8 - phase;
                TextureGraphRenderer.fillRect(image, px, py, 3, 3, i % 2 == 0 ? ALERT_AMBER : SAFE_ORANGE);
            }
        }
        // The crude feed line is active whenever any crude is present. The two output lines below
        // are active only while processing.
        drawAccumulatorFlowTexture(image, crudeX + sideW, towerX, crudeY + sideH / 2, true,
                readout.fillPercent() > 0, readout.fillColor(theme), theme, frame);
        drawAccumulatorFlowTexture(image, towerX + towerW, outX, gasY + sideH / 2, true,
                readout.processing(), ALERT_AMBER, theme, frame);
        drawAccumulatorFlowTexture(image, towerX + towerW, outX, dieselY + sideH / 2, true,
                readout.processing(), SAFE_ORANGE, theme, frame);
        // The status line is centred over the tower widened by 8px on each side, so slightly
        // longer text still centres on it.
        BitmapFont.drawCentered(image, readout.distillationLine(), towerX - 8, towerY + towerH / 2 - 5,
                towerW + 16, theme.text, 1);
    }

    /**
     * Same diagram in screen space with larger minimums, a 4px fill inset and 4px bubbles. Fill
     * rectangles are given as corner pairs rather than width and height.
     */
    private static void drawDistillationTowerDiagramGui(GuiGraphics g, Font font, int x, int y, int width, int height,
                                                        DieselProcessReadout readout, DisplayTheme theme, long frame) {
        g.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(g, x, y, width, height, theme.border);

        int sideW = Math.max(58, width / 5);
        int sideH = Math.max(32, height / 5);
        int towerW = Math.max(48, width / 6);
        int towerH = Math.max(72, height - 26);
        int cx = x + width / 2;
        int towerX = cx - towerW / 2;
        int towerY = y + 12;
        int crudeX = x + 10;
        int crudeY = y + height / 2 - sideH / 2;
        int outX = x + width - sideW - 10;
        int gasY = towerY + 2;
        int dieselY = towerY + towerH - sideH - 2;

        drawDieselNodeGui(g, font, crudeX, crudeY, sideW, sideH, "CRUDE",
                readout.fillPercent() > 0 ? String.format("%.0f%%", readout.fillPercent()) : "EMPTY",
                readout.fillColor(theme), theme);
        drawDieselNodeGui(g, font, outX, gasY, sideW, sideH, "GASOLINE", readout.processing() ? "VAPOR" : "HOLD",
                ALERT_AMBER, theme);
        drawDieselNodeGui(g, font, outX, dieselY, sideW, sideH, "DIESEL", readout.processing() ? "FLOW" : "HOLD",
                SAFE_ORANGE, theme);

        g.fill(towerX, towerY, towerX + towerW, towerY + towerH, darken(theme.graphBg, 0.68f));
        borderGui(g, towerX, towerY, towerW, towerH, readout.state().color);
        int shown = Math.max(3, Math.min(8, Math.round(readout.towerHeight())));
        for (int i = 1; i < shown; i++) {
            int ty = towerY + i * towerH / shown;
            g.fill(towerX + 4, ty, towerX + towerW - 4, ty + 1, darken(theme.border, 0.82f));
        }
        // Inner height here is towerH - 8 because of the 4px inset on both ends.
        int fillH = Math.round((towerH - 8) * Mth.clamp(readout.fillPercent() / 100f, 0f, 1f));
        if (fillH > 0) {
            g.fill(towerX + 4, towerY + towerH - 4 - fillH, towerX + towerW - 4, towerY + towerH - 4,
                    darken(readout.fillColor(theme), 0.58f));
        }
        g.fill(towerX + 7, towerY + towerH + 3, towerX + towerW - 7, towerY + towerH + 3 + Math.max(7, height / 16),
                readout.heatColor(theme));

        // Rising bubbles inside the tower while it is processing
        if (readout.processing()) {
            int span = Math.max(10, towerH - 14);
            for (int i = 0; i < 8; i++) {
                int phase = Math.floorMod((int) (frame * 2 + i * span / 8), span);
                int px = towerX + 8 + Math.floorMod((int) (frame + i * 7L), Math.max(1, towerW - 16));
                int py = towerY + towerH - 10 - phase;
                g.fill(px, py, px + 4, py + 4, i % 2 == 0 ? ALERT_AMBER : SAFE_ORANGE);
            }
        }
        drawAccumulatorFlowGui(g, crudeX + sideW, towerX, crudeY + sideH / 2, true,
                readout.fillPercent() > 0, readout.fillColor(theme), theme, frame);
        drawAccumulatorFlowGui(g, towerX + towerW, outX, gasY + sideH / 2, true,
                readout.processing(), ALERT_AMBER, theme, frame);
        drawAccumulatorFlowGui(g, towerX + towerW, outX, dieselY + sideH / 2, true,
                readout.processing(), SAFE_ORANGE, theme, frame);
        // Vertical centring uses half the font's line height, so the text sits on the tower's
        // midline.
        g.drawCenteredString(font, readout.distillationLine(), towerX + towerW / 2, towerY + towerH / 2 - font.lineHeight / 2, theme.text);
    }

    /**
     * Uses the same header and bottom-pinned card row as the distillation layout, but with
     * deposit, pipe, pump and flow cards. The pumpjack diagram gets the middle band with a 48px
     * floor.
     */
    private static void renderOilPumpjackTexture(NativeImage image, SourceSelection selection,
                                                 DieselProcessReadout readout, DisplayTheme theme, long frame) {
        int width = image.getWidth();
        int height = image.getHeight();
        int margin = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "OIL PUMPJACK", margin, margin, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, scale)))),
                margin, margin + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int cardH = Math.max(22, height / 8);
        int cardY = height - margin - cardH;
        int cardW = (width - margin * 2 - 18) / 4;
        drawMetricCardTexture(image, margin, cardY, cardW, cardH, "DEPOSIT", readout.oilLabel(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, margin + cardW + 6, cardY, cardW, cardH, "PIPE", readout.pipeLabel(), theme, theme.accent);
        // The PUMP card reads ACTIVE or IDLE from the readout's processing flag and is coloured by
        // its state.
        drawMetricCardTexture(image, margin + (cardW + 6) * 2, cardY, cardW, cardH, "PUMP", readout.processing() ? "ACTIVE" : "IDLE", theme, readout.state().color);
        // The FLOW card is tinted only while processing; otherwise it uses the dim theme colour.
        drawMetricCardTexture(image, margin + (cardW + 6) * 3, cardY, cardW, cardH, "FLOW", readout.flowNodeValue(), theme, readout.processing() ? SAFE_ORANGE : theme.dim);

        int diagramY = margin + BitmapFont.textHeight(scale) + 22;
        // As in the distillation layout, the minimum height can make the diagram overlap the cards
        // when the image is short.
        int diagramH = Math.max(48, cardY - diagramY - 8);
        drawOilPumpjackDiagramTexture(image, margin, diagramY, width - margin * 2, diagramH, readout, theme, frame);
    }

    /**
     * Lays out the pumpjack screen as a header row, a row of four metric cards along the bottom
     * and the animated diagram in the space between them. The cards are placed first because the
     * diagram's height is measured from their top edge.
     */
    private static void renderOilPumpjackGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, SourceSelection selection, DieselProcessReadout readout,
            DisplayTheme theme, long time) {
        // Padding grows with the panel but never falls below 10; at width 280 it is max(10, 10) =
        // 10.
        int pad = Math.max(10, width / 28);
        int headerY = y + pad;
        graphics.drawString(font, "OIL PUMPJACK", x + pad, headerY - 2, theme.text);
        // The label's width budget keeps 120 px clear on the right for the 108 px badge and a 12
        // px gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120),
                x + pad, headerY + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, headerY - 2, 108, 16,
                readout.state().label, readout.state().color);

        // The summary row is anchored to the bottom padding: at height 200 the card height is
        // max(30, 25) = 30, so summaryY is y + 160 and the cards end exactly at y + 190.
        int summaryY = y + height - pad - Math.max(30, height / 8);
        // The three 8 px gaps between four cards account for the 24 subtracted here; at width 280
        // each card is (280 - 20 - 24) / 4 = 59 px, and the row spans 4 * 59 + 24 = 260 px.
        int cardWidth = (width - pad * 2 - 24) / 4;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, summaryY, cardWidth, cardHeight, "DEPOSIT",
                readout.oilLabel(), theme, readout.fillColor(theme));
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, summaryY, cardWidth, cardHeight,
                "PIPE", readout.pipeLabel(), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, summaryY, cardWidth, cardHeight,
                "PUMP", readout.processing() ? "ACTIVE" : "IDLE", theme, readout.state().color);
        // The flow value is drawn in the fixed color only while the pump is processing, and falls
        // back to the dim theme color when idle.
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 3, summaryY, cardWidth, cardHeight,
                "FLOW", readout.flowNodeValue(), theme, readout.processing() ? SAFE_ORANGE : theme.dim);

        // The diagram takes whatever lies between the header and the cards, less a 10 px gap, with
        // a minimum of 70; with the numbers above it gets max(70, 160 - 38 - 10) = 112 px.
        int diagramY = headerY + 28;
        // When the panel is too short, the 70 px minimum lets the diagram run down over the cards.
        int diagramHeight = Math.max(70, summaryY - diagramY - 10);
        drawOilPumpjackDiagramGui(graphics, font, x + pad, diagramY, width - pad * 2, diagramHeight,
                readout, theme, time);
    }

    /**
     * Paints the pumpjack diagram into a texture using widths and heights, not end coordinates.
     * Its geometry mirrors drawOilPumpjackDiagramGui with smaller minimums.
     */
    private static void drawOilPumpjackDiagramTexture(NativeImage image, int x, int y, int width,
            int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);

        // The ground line sits two fifths of the way down, but at least 24 px from the top, which
        // leaves room for the beam and the status text above it.
        int groundY = y + Math.max(24, height * 2 / 5);
        TextureGraphRenderer.fillRect(image, x + 1, groundY, width - 2, 3, darken(theme.border, 0.9f));
        // The space below the 3 px ground strip, less 4 px, is split into three bands. At height
        // 100 the ground is 40 px down and each of the first two bands is (100 - 40 - 4) / 3 = 18
        // px.
        int texturePoolHeight = Math.max(5, (y + height - groundY - 4) / 3);
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3, width - 2, texturePoolHeight,
                darken(theme.graphBg, 0.62f));
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3 + texturePoolHeight, width - 2, texturePoolHeight,
                darken(theme.border, 0.58f));
        // The bottom band takes the remainder, not a third. With the same numbers it is 100 - 40 -
        // 36 - 4 = 20 px, starts 79 px down and ends at row 99, just inside the frame.
        TextureGraphRenderer.fillRect(image, x + 1, groundY + 3 + texturePoolHeight * 2, width - 2,
                Math.max(1, height - (groundY - y) - texturePoolHeight * 2 - 4),
                darken(DANGER_RED, 0.38f));

        // All the beam, head and crank positions are derived from the left edge and the width, so
        // the figure scales with the diagram.
        int pivotX = x + width / 2;
        int beamLeft = x + Math.max(18, width / 6);
        int beamRight = pivotX + Math.max(28, width / 5);
        int beamY = groundY - 1;
        // The bob moves only while processing: the sine of time * 0.22 scaled by 5 gives -5..5.
        // Idle panels get 0, so the rod and oil column stay still.
        int runPhase = readout.processing() ? Math.round((float) Math.sin(time * 0.22f) * 5f) : 0;
        int headX = beamLeft + Math.max(30, width / 5);
        int headY = groundY - Math.max(22, height / 4);
        int pumpRodX = headX;
        // Integer halving keeps the rod's own movement within -2..2 px, while the oil column below
        // uses the full runPhase.
        int pumpRodY = headY + runPhase / 2;

        // These two segments meet at the head, giving the A-frame that supports the beam.
        drawSegmentTexture(image, beamLeft, beamY, headX, headY, darken(theme.border, 0.82f));
        drawSegmentTexture(image, headX - 18, beamY, headX, headY, darken(theme.border, 0.82f));
        TextureGraphRenderer.fillRect(image, beamLeft - 4, beamY - 2, headX - beamLeft + 18, 4,
                darken(theme.border, 0.68f));
        // The pump rod is the one beam part colored by the readout state, so it also serves as the
        // status indicator.
        drawSegmentTexture(image, pumpRodX - Math.max(22, width / 10), headY + 5, beamRight, pumpRodY,
                readout.state().color);
        TextureGraphRenderer.fillRect(image, headX - 3, headY - 3, 6, 6, theme.accent);

        // The crank sits left of the head and above the ground by at least 12 px, inside an 18 px
        // square frame.
        int crankX = beamLeft + Math.max(12, width / 12);
        int crankY = beamY - Math.max(12, height / 10);
        // The crank end traces an ellipse 7 px wide and 5 px tall, using the same 0.22 rate as the
        // bob. The crank keeps turning even when idle; only its color changes.
        int crankEndX = crankX + Math.round((float) Math.cos(time * 0.22f) * 7f);
        int crankEndY = crankY + Math.round((float) Math.sin(time * 0.22f) * 5f);
        TextureGraphRenderer.drawBorder(image, crankX - 9, crankY - 9, 18, 18, 1, theme.border);
        drawSegmentTexture(image, crankX, crankY, crankEndX, crankEndY,
                readout.processing() ? theme.accent : theme.dim);
        drawSegmentTexture(image, crankEndX, crankEndY, headX - 10, headY + 3,
                readout.processing() ? ALERT_AMBER : theme.dim);

        // The well pipe runs from the rod's height down to 4 px above the bottom edge, to the
        // right of the pivot.
        int pipeX = pivotX + Math.max(18, width / 8);
        int oilTop = pumpRodY;
        TextureGraphRenderer.fillRect(image, pipeX - 3, oilTop, 6, y + height - oilTop - 4,
                darken(theme.border, 0.74f));
        // The inner oil line starts runPhase lower and ends runPhase higher, so it appears to pump
        // as the bob moves.
        TextureGraphRenderer.fillRect(image, pipeX - 1, oilTop + runPhase, 2, y + height - oilTop - 8 - runPhase,
                readout.processing() ? readout.fillColor(theme) : theme.dim);

        // The deposit gauge is centered on the pipe near the bottom, at least 24 px wide and 7 px
        // tall.
        int wellDepositW = Math.max(24, width / 4);
        int wellDepositH = Math.max(7, height / 10);
        int wellDepositX = pipeX - wellDepositW / 2;
        int wellDepositY = y + height - wellDepositH - 5;
        float depositFill = readout.depositVisualPercent();
        TextureGraphRenderer.drawBorder(image, wellDepositX, wellDepositY, wellDepositW, wellDepositH, 1,
                darken(readout.fillColor(theme), 0.8f));
        // The fill width is never less than 1 px, so an empty deposit still shows a sliver. At
        // width 40 and a fill of 0.5, the bar is round(38 * 0.5) = 19 px.
        TextureGraphRenderer.fillRect(image, wellDepositX + 1, wellDepositY + 1,
                Math.max(1, Math.round((wellDepositW - 2) * depositFill)),
                wellDepositH - 2, darken(readout.fillColor(theme), 0.72f));

        // Falling drops are drawn only while processing.
        if (readout.processing()) {
            int dropperCount = 5;
            int dropperLength = Math.max(10, y + height - oilTop - 16);
            for (int i = 0; i < dropperCount; i++) {
                // The five drops start spaced by a fifth of the track and advance 2 px per time
                // unit. floorMod wraps them into 0..length-1, so with a length of 50 the offsets
                // 0, 10, 20, 30, 40 at time 0 become 10, 20, 30, 40, 0 at time 5.
                int dropOffset = Math.floorMod((int) (time * 2L + i * dropperLength / dropperCount), dropperLength);
                TextureGraphRenderer.fillRect(image, pipeX - 2, y + height - 10 - dropOffset, 4, 3,
                        readout.fillColor(theme));
            }
        }

        // The status word and the pipe label are drawn last, so they sit on top of the diagram.
        BitmapFont.drawCentered(image, readout.processing() ? "EXTRACTING" : "STANDBY", x, y + 5, width,
                readout.state().color, 1);
        BitmapFont.drawCentered(image, readout.pipeLabel(), x, y + height - 14, width, theme.dim, 1);
    }

    /**
     * GUI form of the pumpjack diagram. GuiGraphics.fill takes corner pairs with exclusive ends,
     * so every size here is written as a start plus an extent.
     */
    private static void drawOilPumpjackDiagramGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9f));
        borderGui(graphics, x, y, width, height, theme.border);

        // The GUI ground line is 4 px thick with a 34 px minimum offset. Below it, the first two
        // bands are each a third of what remains, less 5 px, and the last band runs to the frame's
        // bottom row.
        int groundY = y + Math.max(34, height * 2 / 5);
        graphics.fill(x + 1, groundY, x + width - 1, groundY + 4, darken(theme.border, 0.9f));
        int pumpPoolHeight = Math.max(7, (y + height - groundY - 5) / 3);
        graphics.fill(x + 1, groundY + 4, x + width - 1, groundY + 4 + pumpPoolHeight,
                darken(theme.graphBg, 0.62f));
        graphics.fill(x + 1, groundY + 4 + pumpPoolHeight, x + width - 1,
                groundY + 4 + pumpPoolHeight * 2, darken(theme.border, 0.58f));
        graphics.fill(x + 1, groundY + 4 + pumpPoolHeight * 2, x + width - 1, y + height - 1,
                darken(DANGER_RED, 0.38f));

        int pivotX = x + width / 2;
        int beamLeft = x + Math.max(28, width / 6);
        int beamRight = pivotX + Math.max(44, width / 5);
        int beamY = groundY - 1;
        // The bob swings ±7 here, against ±5 in the texture form, to suit the larger GUI figure.
        int runPhase = readout.processing() ? Math.round((float) Math.sin(time * 0.22f) * 7f) : 0;
        int headX = beamLeft + Math.max(44, width / 5);
        int headY = groundY - Math.max(34, height / 4);
        int pumpRodX = headX;
        int pumpRodY = headY + runPhase / 2;

        drawSegmentGui(graphics, beamLeft, beamY, headX, headY, darken(theme.border, 0.82f));
        drawSegmentGui(graphics, headX - 22, beamY, headX, headY, darken(theme.border, 0.82f));
        // The beam bar runs from 5 px left of beamLeft to 18 px right of the head, and is 6 px
        // tall around beamY.
        graphics.fill(beamLeft - 5, beamY - 3, headX + 18, beamY + 3, darken(theme.border, 0.68f));
        drawSegmentGui(graphics, pumpRodX - Math.max(28, width / 10), headY + 6, beamRight,
                pumpRodY, readout.state().color);
        graphics.fill(headX - 4, headY - 4, headX + 4, headY + 4, theme.accent);

        int crankX = beamLeft + Math.max(18, width / 12);
        int crankY = beamY - Math.max(18, height / 10);
        int crankEndX = crankX + Math.round((float) Math.cos(time * 0.22f) * 10f);
        int crankEndY = crankY + Math.round((float) Math.sin(time * 0.22f) * 7f);
        borderGui(graphics, crankX - 12, crankY - 12, 24, 24, theme.border);
        drawSegmentGui(graphics, crankX, crankY, crankEndX, crankEndY,
                readout.processing() ? theme.accent : theme.dim);
        drawSegmentGui(graphics, crankEndX, crankEndY, headX - 12, headY + 4,
                readout.processing() ? ALERT_AMBER : theme.dim);

        int pipeX = pivotX + Math.max(28, width / 8);
        int oilTop = pumpRodY;
        // The pipe casing is 8 px wide, and the oil line inside it is 2 px wide; both are trimmed
        // by runPhase as in the texture form.
        graphics.fill(pipeX - 4, oilTop, pipeX + 4, y + height - 5, darken(theme.border, 0.74f));
        graphics.fill(pipeX - 1, oilTop + runPhase, pipeX + 1, y + height - 9 - runPhase,
                readout.processing() ? readout.fillColor(theme) : theme.dim);

        int oilWellW = Math.max(44, width / 4);
        int oilWellH = Math.max(12, height / 10);
        int oilWellX = pipeX - oilWellW / 2;
        int oilWellY = y + height - oilWellH - 7;
        float wellFill = readout.depositVisualPercent();
        borderGui(graphics, oilWellX, oilWellY, oilWellW, oilWellH,
                darken(readout.fillColor(theme), 0.8f));
        // The fill bar's right edge is its left edge plus at least 1 px, so an empty well still
        // shows one column.
        graphics.fill(oilWellX + 1, oilWellY + 1, oilWellX + 1 + Math.max(1,
                Math.round((oilWellW - 2) * wellFill)), oilWellY + oilWellH - 1,
                darken(readout.fillColor(theme), 0.72f));

        if (readout.processing()) {
            int dropperCount = 5;
            int dropperLength = Math.max(12, y + height - oilTop - 18);
            for (int i = 0; i < dropperCount; i++) {
                // This is the same wrapping drop schedule as the texture form. Each drop here is 4
                // px tall, drawn 12 px above the bottom minus its offset.
                int dropOffset = Math.floorMod((int) (time * 2L + i * dropperLength / dropperCount), dropperLength);
                graphics.fill(pipeX - 2, y + height - 12 - dropOffset, pipeX + 2,
                        y + height - 8 - dropOffset, readout.fillColor(theme));
            }
        }

        graphics.drawCenteredString(font, readout.processing() ? "EXTRACTING" : "STANDBY",
                x + width / 2, y + 7, readout.state().color);
        graphics.drawCenteredString(font, readout.pipeLabel(), x + width / 2, y + height - 16,
                theme.dim);
    }

    // Draws a 3px-thick line by stepping along the longer axis.
    private static void drawSegmentTexture(NativeImage image, int x1, int y1, int x2, int y2, int color) {
        // Stepping along the longer axis places one stamp per pixel of that axis. max(1, ...)
        // avoids dividing by zero when both ends coincide; in that case the same point is stamped
        // twice.
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            // Integer division truncates, so from (0,0) to (4,2) the points are (0,0), (1,0),
            // (2,1), (3,1) and (4,2).
            int px = x1 + (x2 - x1) * i / steps;
            int py = y1 + (y2 - y1) * i / steps;
            // Each point gets a 3x3 square centered on it, which gives the line its thickness.
            TextureGraphRenderer.fillRect(image, px - 1, py - 1, 3, 3, color);
        }
    }

    /**
     * Same stepping as drawSegmentTexture, for GuiGraphics.
     */
    private static void drawSegmentGui(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(1, Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)));
        for (int i = 0; i <= steps; i++) {
            int px = x1 + (x2 - x1) * i / steps;
            int py = y1 + (y2 - y1) * i / steps;
            // With exclusive end coordinates, px - 1 to px + 2 covers 3 pixels, matching the 3x3
            // stamp of the texture form.
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }

    /**
     * Draws three labeled nodes left to right (input, process, output) with an animated connector
     * between each neighboring pair, all inside one framed box.
     */
    private static void drawDieselProcessFlowTexture(NativeImage image, int x, int y, int width,
            int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int connectorGap = Math.max(6, width / 34);
        // An 8 px margin on each side accounts for the 16 subtracted here. At width 300 the gap is
        // 8 and each node is (300 - 16 - 16) / 3 = 89 px, giving x positions of +8, +105 and +202
        // and ending at +291.
        int nodeWidth = Math.max(42, (width - connectorGap * 2 - 16) / 3);
        int nodeHeight = Math.max(24, height - 16);
        int nodeY = y + 8;
        int poolX = x + 8;
        int processX = poolX + nodeWidth + connectorGap;
        // Each node's x position follows the previous one, so all three share one width and the
        // same gap.
        int outputX = processX + nodeWidth + connectorGap;

        drawDieselNodeTexture(image, poolX, nodeY, nodeWidth, nodeHeight, readout.inputNodeLabel(),
                readout.volumeLabel(), readout.fillColor(theme), theme);
        drawDieselNodeTexture(image, processX, nodeY, nodeWidth, nodeHeight, readout.processNodeLabel(),
                readout.state().shortLabel, readout.state().color, theme);
        drawDieselNodeTexture(image, outputX, nodeY, nodeWidth, nodeHeight, readout.outputNodeLabel(),
                readout.outputNodeValue(), theme.accent, theme);

        // The first connector's animation flag is on whenever the fill percent is above zero, even
        // if nothing is being processed.
        drawAccumulatorFlowTexture(image, poolX + nodeWidth, processX, nodeY + nodeHeight / 2,
                true, readout.fillPercent() > 0f, readout.fillColor(theme), theme, time);
        // The second connector is flagged by processing, so output flow shows only while the
        // process runs.
        drawAccumulatorFlowTexture(image, processX + nodeWidth, outputX, nodeY + nodeHeight / 2,
                true, readout.processing(), theme.accent, theme, time);
    }

    /**
     * GUI form of the process flow, with larger minimum gap, node width and node height.
     */
    private static void drawDieselProcessFlowGui(GuiGraphics graphics, Font font, int x, int y,
            int width, int height, DieselProcessReadout readout, DisplayTheme theme, long time) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9f));
        borderGui(graphics, x, y, width, height, theme.border);
        int connectorGap = Math.max(8, width / 34);
        // At width 300 the GUI gap is max(8, 8) = 8, so the nodes have the same 89 px width as the
        // texture form.
        int nodeWidth = Math.max(54, (width - connectorGap * 2 - 16) / 3);
        int nodeHeight = Math.max(34, height - 16);
        int nodeY = y + 8;
        int poolX = x + 8;
        int processX = poolX + nodeWidth + connectorGap;
        int outputX = processX + nodeWidth + connectorGap;

        drawDieselNodeGui(graphics, font, poolX, nodeY, nodeWidth, nodeHeight, readout.inputNodeLabel(),
                readout.volumeLabel(), readout.fillColor(theme), theme);
        drawDieselNodeGui(graphics, font, processX, nodeY, nodeWidth, nodeHeight, readout.processNodeLabel(),
                readout.state().shortLabel, readout.state().color, theme);
        drawDieselNodeGui(graphics, font, outputX, nodeY, nodeWidth, nodeHeight, readout.outputNodeLabel(),
                readout.outputNodeValue(), theme.accent, theme);

        drawAccumulatorFlowGui(graphics, poolX + nodeWidth, processX, nodeY + nodeHeight / 2,
                true, readout.fillPercent() > 0f, readout.fillColor(theme), theme, time);
        drawAccumulatorFlowGui(graphics, processX + nodeWidth, outputX, nodeY + nodeHeight / 2,
                true, readout.processing(), theme.accent, theme, time);
    }

    /**
     * Fills the whole texture with the velocity layout, sized from the image itself. The parts
     * stack top to bottom: title, centered bar, three cards, then a trend sparkline that takes the
     * remaining height.
     */
    private static void renderVelocitySensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        VelocityReadout readout = resolveVelocityReadout(selection);
        // Without a resolved readout, a placeholder message is drawn and nothing else.
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for velocity data");
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Titles are drawn at double scale only on images at least 360 px wide.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "VELOCITY SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The label's character budget assumes 6 px per character at the title scale, with a floor
        // of 12. At width 400, pad is 14 and the budget is (400 - 28) / 12 = 31 characters.
        BitmapFont.drawString(image,
                truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        // The 92 px badge is aligned to the right padding, just below the title line.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12,
                readout.state().label, readout.state().color);

        int barX = pad;
        int barY = pad + BitmapFont.textHeight(titleScale) + 22;
        int barWidth = width - pad * 2;
        int barHeight = Math.max(16, height / 10);
        drawCenteredBarTexture(image, barX, barY, barWidth, barHeight, readout.axisVelocity(), 32.0f, theme,
                readout.state().color);
        BitmapFont.drawCentered(image, formatSignedCompact(readout.axisVelocity()), barX, barY - 14, barWidth,
                theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Sensor-axis velocity", barX, barY + barHeight + 3, barWidth, theme.dim, 1);

        int cardY = barY + barHeight + 18;
        // Three cards share the padded width with two 6 px gaps; at width 400 each card is (400 -
        // 28 - 12) / 3 = 120 px.
        int cardWidth = (width - pad * 2 - 12) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, pad, cardY, cardWidth, cardHeight, "DIR", readout.state().shortLabel, theme,
                readout.state().color);
        drawMetricCardTexture(image, pad + cardWidth + 6, cardY, cardWidth, cardHeight, "HORIZ",
                formatCompact(readout.horizontalVelocity()), theme, theme.accent);
        // Math.round rounds halves upward, so a signed strength of -7.5 shows as -7 and 7.5 shows
        // as 8.
        drawMetricCardTexture(image, pad + (cardWidth + 6) * 2, cardY, cardWidth, cardHeight, "SIGNAL",
                Integer.toString(Math.round(readout.signedRedstone())), theme, POWER_ON);

        int trendY = cardY + cardHeight + 10;
        // The sparkline takes all the height left below the cards, less the padding and 4 px, but
        // never less than 18 px.
        drawSparklineTexture(image, pad, trendY, width - pad * 2, Math.max(18, height - trendY - pad - 4),
                readout.trendChannel().getStore(), theme, readout.state().color, "Velocity trend");
    }

    /**
     * GUI form of the velocity view, drawn into the rectangle the caller gives. The bar's vertical
     * position is a fixed offset from the top, not derived from font scale.
     */
    private static void renderVelocitySensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            SourceSelection selection, DisplayTheme theme) {
        VelocityReadout readout = resolveVelocityReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for velocity data");
            return;
        }
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "VELOCITY SENSOR", x + pad, y + pad - 2, theme.text);
        // As in the pumpjack header, 120 px are kept clear for the 108 px badge.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10,
                theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label,
                readout.state().color);

        int barX = x + pad;
        // The 31 px offset clears the two header text rows and leaves room for the value text 14
        // px above the bar.
        int barY = y + pad + 31;
        int barWidth = width - pad * 2;
        int barHeight = Math.max(24, height / 9);
        drawCenteredBarGui(graphics, barX, barY, barWidth, barHeight, readout.axisVelocity(), 32.0f, theme,
                readout.state().color);
        graphics.drawCenteredString(font, formatSignedCompact(readout.axisVelocity()), x + width / 2, barY - 14,
                theme.text);
        graphics.drawCenteredString(font, "Sensor-axis velocity", x + width / 2, barY + barHeight + 4, theme.dim);

        int cardY = barY + barHeight + 18;
        // Two 8 px gaps account for the 16 subtracted here.
        int cardWidth = (width - pad * 2 - 16) / 3;
        int cardHeight = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardWidth, cardHeight, "DIR", readout.state().shortLabel,
                theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardWidth + 8, cardY, cardWidth, cardHeight, "HORIZ",
                formatCompact(readout.horizontalVelocity()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardWidth + 8) * 2, cardY, cardWidth, cardHeight, "SIGNAL",
                Integer.toString(Math.round(readout.signedRedstone())), theme, POWER_ON);

        // The sparkline extends to the bottom padding, with a minimum height of 24 px.
        int trendY = cardY + cardHeight + 12;
        drawSparklineGui(graphics, x + pad, trendY, barWidth, Math.max(24, y + height - trendY - pad),
                readout.trendChannel().getStore(), font, theme, readout.state().color, "Velocity trend");
    }

    /**
     * Immutable velocity values for one render. The trend channel supplies the sparkline's data
     * store, and state supplies the labels and colors used throughout the view.
     */
    private record VelocityReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float axisVelocity,
            float horizontalVelocity,
            float redstoneStrength,
            float signedRedstone,
            float headingYaw,
            float forwardX,
            float forwardZ,
            String headingSource,
            float headingConfidence,
            boolean velocityAssistReady,
            StateInfo state) {
        /**
         * True only when both forward components are numbers and the vector's squared length
         * exceeds 1.0E-4, meaning its length is over 0.01.
         */
        private boolean hasForwardVector() {
            // NaN is checked first for each component. For example, (0.005, 0.005) has a squared
            // length of 5.0E-5 and counts as no vector.
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && forwardX * forwardX + forwardZ * forwardZ > 1.0E-4f;
        }
    }

    /**
     * Altitude values read by both altitude renderers. airPressure and normalizedHeight are shown
     * through formatPercent, the two band heights form the BAND card, and state supplies the badge
     * label and colour.
     */
    private record AltitudeReadout(
        float worldHeight,
        float normalizedHeight,
        float lowBandHeight,
        float highBandHeight,
        float airPressure,
        float signal,
        float heightRate,
        StateInfo state
    ) {
    }

    /**
     * Docking connector values. paired, powered and locked fill the first card row, and
     * closestPairDistance is printed only while paired or powered is true.
     */
    private record DockingReadout(
        boolean paired,
        boolean loaded,
        boolean locked,
        boolean extended,
        boolean powered,
        float closestPairDistance,
        String stateText,
        float pairX,
        float pairY,
        float pairZ,
        String sublevelText,
        String positionText,
        StateInfo state
    ) {
    }

    /**
     * Steering wheel snapshot. commandAngle holds the pending target, which falls back to the
     * target angle, which in turn falls back to the current angle.
     */
    private record SteeringReadout(
        float angle,
        float targetAngle,
        float commandAngle,
        float generatedSpeed,
        float logicalSpeed,
        boolean held,
        boolean inUse,
        StateInfo state
    ) {
        /**
         * Scale for the centred angle bar: the largest magnitude among current, target and command
         * angle, never below 45. For example, angle 30, target -60 and command 10 give max(45, 60)
         * = 60, so the bar is filled half way for the current angle. The 45 floor keeps small
         * angles from filling the whole bar.
         */
        private float maxAngle() {
            return Math.max(45f, Math.max(Math.abs(this.angle), Math.max(Math.abs(this.targetAngle), Math.abs(this.commandAngle))));
        }

        /**
         * Order matters here. A held wheel reports the operator even when inUse is also true, and
         * the waiting text appears only when neither flag is set.
         */
        private String activityLine() {
            if (held) {
                return "Operator hands on wheel";
            }
            if (inUse) {
                return "Wheel is reserved for helm control";
            }
            return "Wheel is waiting for pilot input";
        }
    }

    /**
     * Gimbal texture layout: a header, then a 3x3 card grid. The first row holds the X and Z
     * angles and the largest tilt; the two lower rows hold the six directional power values, each
     * coloured by powerColor.
     */
    private static void renderGimbalSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        GimbalReadout readout = resolveGimbalReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for gimbal data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // Padding scales with width but never drops below 8 px; at 512 px wide it is max(8, 512 /
        // 28 = 18) = 18.
        int pad = Math.max(8, width / 28);
        // The title is doubled on images 360 px or wider. The label's character limit then divides
        // by 6 * titleScale, so at 512 px with pad 18 the label keeps max(12, 476 / 12 = 39)
        // characters.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "GIMBAL SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        // The 92 px badge is right-aligned on the subtitle line, so it shares that line with the
        // label.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        // Cards start 20 px below the title block. Three columns split the inner width minus two 6
        // px gaps, e.g. (512 - 36 - 12) / 3 = 154 px each.
        int cardY = pad + BitmapFont.textHeight(titleScale) + 20;
        int cardW = (width - (pad * 2) - 12) / 3;
        int cardH = Math.max(22, height / 8);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "X", formatAngle(readout.xAngle()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + 6, cardY, cardW, cardH, "Z", formatAngle(readout.zAngle()), theme, theme.accent);
        // TILT uses the readout state colour, so the warning level shows on the card as well as on
        // the badge.
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, cardY, cardW, cardH, "TILT", formatAngle(readout.maxTilt()), theme, readout.state().color);

        int secondRowY = cardY + cardH + 10;
        // The height left below the first row, minus padding and the 6 px gap between the two
        // lower rows, is split evenly between them, with an 18 px floor.
        int rowH = Math.max(18, (height - secondRowY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, secondRowY, cardW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardTexture(image, pad + cardW + 6, secondRowY, cardW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, secondRowY, cardW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int thirdRowY = secondRowY + rowH + 6;
        drawMetricCardTexture(image, pad, thirdRowY, cardW, rowH, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardTexture(image, pad + cardW + 6, thirdRowY, cardW, rowH, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, thirdRowY, cardW, rowH, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * GUI counterpart of the gimbal texture, drawn at screen offset (x, y) with the vanilla Font.
     * Padding has a floor of 10 px and gaps are 8 px, against 8 and 6 in the texture.
     */
    private static void renderGimbalSensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        GimbalReadout readout = resolveGimbalReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for gimbal data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "GIMBAL SENSOR", x + pad, y + pad - 2, theme.text);
        // 120 px is kept free to the right of the label for the 108 px badge plus spacing. At
        // width 300 the pad is 10, so the label gets 160 px.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int cardY = y + pad + 30;
        // Example at width 300: (300 - 20 - 16) / 3 = 88 px per card.
        int cardW = (width - (pad * 2) - 16) / 3;
        int cardH = Math.max(28, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "X", formatAngle(readout.xAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "Z", formatAngle(readout.zAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, cardY, cardW, cardH, "TILT", formatAngle(readout.maxTilt()), theme, readout.state().color);

        int secondRowY = cardY + cardH + 12;
        // secondRowY already includes y, so the space left is measured from y + height, the
        // panel's bottom edge on screen.
        int rowH = Math.max(24, (y + height - secondRowY - pad - 8) / 2);
        drawMetricCardGui(graphics, font, x + pad, secondRowY, cardW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, secondRowY, cardW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, secondRowY, cardW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int thirdRowY = secondRowY + rowH + 8;
        drawMetricCardGui(graphics, font, x + pad, thirdRowY, cardW, rowH, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, thirdRowY, cardW, rowH, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, thirdRowY, cardW, rowH, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * Altitude texture layout: a full-width HEIGHT card, then a two-column grid of air pressure,
     * signal, normalized height and the low..high band.
     */
    private static void renderAltitudeSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        AltitudeReadout readout = resolveAltitudeReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for altitude data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "ALTITUDE SENSOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int heroY = pad + BitmapFont.textHeight(titleScale) + 22;
        // The hero card takes a fifth of the image height, at least 24 px. Its "World height"
        // caption sits 3 px below, which is why the grid starts 18 px lower.
        int heroH = Math.max(24, height / 5);
        drawMetricCardTexture(image, pad, heroY, width - pad * 2, heroH, "HEIGHT", formatSignedCompact(readout.worldHeight()), theme, theme.accent);
        BitmapFont.drawCentered(image, "World height", pad, heroY + heroH + 3, width - pad * 2, theme.dim, 1);

        int rowY = heroY + heroH + 18;
        int rowGap = 6;
        // Left cards get half of the inner width after one gap, and right cards take the remainder
        // so odd widths leave no seam at the right edge. At width 255, pad 9: left (237 - 6) / 2 =
        // 115, right 237 - 115 - 6 = 116.
        int cardW = (width - (pad * 2) - rowGap) / 2;
        int cardH = Math.max(18, (height - rowY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, rowY, cardW, cardH, "AIR", formatPercent(readout.airPressure()), theme, pressureColor(readout.airPressure()));
        // The signal is rounded to the nearest integer and coloured with the same powerColor scale
        // as the gimbal power values.
        drawMetricCardTexture(image, pad + cardW + rowGap, rowY, width - (pad * 2) - cardW - rowGap, cardH, "SIGNAL", Integer.toString(Math.round(readout.signal())), theme, powerColor(readout.signal()));

        int row2Y = rowY + cardH + 6;
        // Second-row cards stretch down to height - pad, so the grid always ends on the bottom
        // padding whatever rounding cardH received.
        drawMetricCardTexture(image, pad, row2Y, cardW, height - row2Y - pad, "NORM", formatPercent(readout.normalizedHeight()), theme, readout.state().color);
        // BAND shows the formatted low and high band heights joined by two dots.
        drawMetricCardTexture(image, pad + cardW + rowGap, row2Y, width - (pad * 2) - cardW - rowGap, height - row2Y - pad, "BAND", formatCoordinate(readout.lowBandHeight()) + ".." + formatCoordinate(readout.highBandHeight()), theme, theme.accent);

        // Frame the panel in red when air pressure is critically low
        if (readout.airPressure() <= 5F) {
            // Drawn after the cards, so the 2 px frame sits on top of their edges, inset 1 px on
            // every side. The test is inclusive: a pressure of exactly 5 already triggers it.
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, DANGER_RED);
        }
    }

    /**
     * GUI altitude panel with 8 px gaps and a 30 px floor for the hero card.
     */
    private static void renderAltitudeSensorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        AltitudeReadout readout = resolveAltitudeReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for altitude data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "ALTITUDE SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int heroY = y + pad + 31;
        int heroH = Math.max(30, height / 5);
        drawMetricCardGui(graphics, font, x + pad, heroY, width - pad * 2, heroH, "HEIGHT", formatSignedCompact(readout.worldHeight()), theme, theme.accent);
        graphics.drawCenteredString(font, "World height", x + width / 2, heroY + heroH + 4, theme.dim);

        int rowY = heroY + heroH + 18;
        int cardGap = 8;
        int cardW = (width - (pad * 2) - cardGap) / 2;
        // cardGap serves as both the column gap and the row gap, so two rows plus one gap fill the
        // remaining height.
        int cardH = Math.max(24, (y + height - rowY - pad - cardGap) / 2);
        drawMetricCardGui(graphics, font, x + pad, rowY, cardW, cardH, "AIR", formatPercent(readout.airPressure()), theme, pressureColor(readout.airPressure()));
        drawMetricCardGui(graphics, font, x + pad + cardW + cardGap, rowY, width - (pad * 2) - cardW - cardGap, cardH, "SIGNAL", Integer.toString(Math.round(readout.signal())), theme, powerColor(readout.signal()));

        int row2Y = rowY + cardH + cardGap;
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, y + height - row2Y - pad, "NORM", formatPercent(readout.normalizedHeight()), theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardW + cardGap, row2Y, width - (pad * 2) - cardW - cardGap, y + height - row2Y - pad, "BAND", formatCoordinate(readout.lowBandHeight()) + ".." + formatCoordinate(readout.highBandHeight()), theme, theme.accent);

        // Same inclusive threshold of 5 as the texture version; borderGui outlines the panel 1 px
        // inside its edge.
        if (readout.airPressure() <= 5F) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, DANGER_RED);
        }
    }

    /**
     * Docking texture layout: a header, two text lines from the readout, a 3x2 grid of pair,
     * power, lock, state, distance and load, and a caption below.
     */
    private static void renderDockingConnectorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        DockingReadout readout = resolveDockingReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for connector data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "DOCKING CONNECTOR", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 96, pad + BitmapFont.textHeight(titleScale) + 1, 96, 12, readout.state().label, readout.state().color);

        int subY = pad + BitmapFont.textHeight(titleScale) + 19;
        // Sublevel and position lines are cut to the inner width divided by 6 characters (at least
        // 12) and stacked 10 px apart.
        BitmapFont.drawString(image, truncate(readout.sublevelText(), Math.max(12, (width - pad * 2) / 6)), pad, subY, theme.text, 1);
        BitmapFont.drawString(image, truncate(readout.positionText(), Math.max(12, (width - pad * 2) / 6)), pad, subY + 10, theme.dim, 1);

        int cardY = subY + 22;
        int cardW = (width - (pad * 2) - 12) / 3;
        // Card height first subtracts 14 px for the caption under the grid and 12 px more for
        // spacing, then halves the rest for the two rows, with an 18 px floor.
        int cardH = Math.max(18, (height - cardY - 14 - pad - 12) / 2);
        // Active flags are amber for pair and lock and green for power. Inactive LOCK and POWER
        // turn grey, while an inactive PAIR takes themeNeutral().
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "PAIR", boolText(readout.paired(), "YES", "NO"), theme, readout.paired() ? SAFE_ORANGE : themeNeutral());
        drawMetricCardTexture(image, pad + cardW + 6, cardY, cardW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? POWER_ON : POWER_OFF);
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, cardY, cardW, cardH, "LOCK", boolText(readout.locked(), "YES", "NO"), theme, readout.locked() ? SAFE_ORANGE : POWER_OFF);

        int row2Y = cardY + cardH + 6;
        // STATE text is cut to cardW / 6 characters, at least 4; with 154 px cards that is 25.
        drawMetricCardTexture(image, pad, row2Y, cardW, cardH, "STATE", truncate(readout.stateText(), Math.max(4, cardW / 6)), theme, readout.state().color);
        // The distance is printed only while the connector is paired or powered; otherwise the
        // card shows "--".
        drawMetricCardTexture(image, pad + cardW + 6, row2Y, cardW, cardH, "DIST", readout.paired() || readout.powered() ? formatCompact(readout.closestPairDistance()) : "--", theme, theme.accent);
        // LOAD has three colour tiers: amber when loaded, orange when paired but not loaded, and
        // grey otherwise.
        drawMetricCardTexture(image, pad + (cardW + 6) * 2, row2Y, cardW, cardH, "LOAD", boolText(readout.loaded(), "LIVE", "--"), theme, readout.loaded() ? SAFE_ORANGE : (readout.paired() ? ALERT_AMBER : POWER_OFF));

        // Fixed caption 7 px below the second row, centred across the inner width.
        BitmapFont.drawCentered(image, "Cargo manifest control soon", pad, row2Y + cardH + 6 + 1, width - pad * 2, theme.dim, 1);
    }

    /**
     * GUI docking panel. Text lines step by font.lineHeight instead of a fixed 10 px, and the
     * badge is 112 px wide.
     */
    private static void renderDockingConnectorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, SourceSelection selection, DisplayTheme theme) {
        DockingReadout readout = resolveDockingReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for connector data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "DOCKING CONNECTOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int subY = y + pad + 26;
        graphics.drawString(font, truncateGui(font, readout.sublevelText(), width - pad * 2), x + pad, subY, theme.text);
        graphics.drawString(font, truncateGui(font, readout.positionText(), width - pad * 2), x + pad, subY + font.lineHeight, theme.dim);

        int cardY = subY + font.lineHeight * 2 + 4;
        int cardW = (width - (pad * 2) - 16) / 3;
        // Reserves one font line for the caption and 16 px for gaps before halving, with a 24 px
        // floor.
        int cardH = Math.max(24, (y + height - cardY - font.lineHeight - pad - 16) / 2);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "PAIR", boolText(readout.paired(), "YES", "NO"), theme, readout.paired() ? SAFE_ORANGE : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? POWER_ON : POWER_OFF);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, cardY, cardW, cardH, "LOCK", boolText(readout.locked(), "YES", "NO"), theme, readout.locked() ? SAFE_ORANGE : POWER_OFF);

        int row2Y = cardY + cardH + 8;
        // Unlike the texture version, the STATE text is passed through without truncation.
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, cardH, "STATE", readout.stateText(), theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, row2Y, cardW, cardH, "DIST", readout.paired() || readout.powered() ? formatCompact(readout.closestPairDistance()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + (cardW + 8) * 2, row2Y, cardW, cardH, "LOAD", boolText(readout.loaded(), "LIVE", "--"), theme, readout.loaded() ? SAFE_ORANGE : (readout.paired() ? ALERT_AMBER : POWER_OFF));

        graphics.drawCenteredString(font, "Cargo manifest control soon", x + width / 2, row2Y + cardH + 8 + 1, theme.dim);
    }

    /**
     * Steering texture layout: a centred bar for the current angle with its value above it, then
     * cards for the target and command angles and the generated and logical speeds, then the
     * activity line.
     */
    private static void renderSteeringWheelTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        SteeringReadout readout = resolveSteeringReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for steering data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "STEERING WHEEL", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))), pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int barX = pad;
        int barY = pad + BitmapFont.textHeight(titleScale) + 22;
        int barW = width - pad * 2;
        // The bar is a tenth of the image height, at least 18 px. The angle value is drawn 14 px
        // above it, inside the 22 px gap under the header.
        int barH = Math.max(18, height / 10);
        // maxAngle() sets the range, so the bar's scale also covers the target and command angles
        // and never shrinks below 45 degrees.
        drawCenteredBarTexture(image, barX, barY, barW, barH, readout.angle(), readout.maxAngle(), theme, readout.state().color);
        // The angle text doubles at 360 px width, the same rule as the title.
        BitmapFont.drawCentered(image, formatAngle(readout.angle()), barX, barY - 14, barW, theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Current angle", barX, barY + barH + 3, barW, theme.dim, 1);

        int cardY = barY + barH + 18;
        int cardW = (width - (pad * 2) - 6) / 2;
        // As in the docking layout, 14 px is kept for the activity line and 12 px for spacing
        // before the rest is split into two rows.
        int cardH = Math.max(18, (height - cardY - 14 - pad - 12) / 2);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "TARGET", formatAngle(readout.targetAngle()), theme, theme.accent);
        // Right-hand cards take whatever width remains after the left card and the 6 px gap,
        // absorbing odd-width remainders.
        drawMetricCardTexture(image, pad + cardW + 6, cardY, width - (pad * 2) - cardW - 6, cardH, "CMD", formatAngle(readout.commandAngle()), theme, readout.state().color);

        int row2Y = cardY + cardH + 6;
        // Both speeds go through MetricType.RPM.formatValue, so they use that metric's RPM
        // formatting.
        drawMetricCardTexture(image, pad, row2Y, cardW, cardH, "GEN", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + 6, row2Y, width - (pad * 2) - cardW - 6, cardH, "LOG", MetricType.RPM.formatValue(readout.logicalSpeed()), theme, readout.state().color);

        int hintY = row2Y + cardH + 6;
        // The activity line is cut to the inner width divided by 6 characters (at least 12) and
        // centred 7 px below the last card row.
        BitmapFont.drawCentered(image, truncate(readout.activityLine(), Math.max(12, (width - pad * 2) / 6)), pad, hintY + 1, width - pad * 2, theme.dim, 1);
    }

    /**
     * closestHitDistance is only shown when hitPresent is true; otherwise the RANGE card prints
     * "--".
     */
    private record LaserReadout(float currentPower, float closestHitDistance, boolean hitPresent, boolean powered, StateInfo state) {
    }

    /**
     * blockName is printed as-is in the BLOCK card and is dimmed when hitPresent is false.
     */
    private record OpticalReadout(float rayDistance, float hitDistance, boolean hitPresent, boolean powered, String blockName, StateInfo state) {
    }

    /**
     * signedAngle drives the bearing bar on a fixed ±180 scale. The three target distances are
     * masked with "--" when hasTarget is false, while the six directional power values are always
     * shown.
     */
    private record NavigationReadout(float distanceToTarget, float lastDistanceToTarget, float distanceDelta, float relativeAngle, float signedAngle, float targetDx, float targetDz, float powerDown, float powerUp, float powerNorth, float powerSouth, float powerWest, float powerEast, boolean hasTarget, StateInfo state) {
    }

    /**
     * GUI-only steering view: a centred angle bar with its value above, then a 2×2 grid of
     * TARGET/CMD and GEN/LOG cards, then the activity line.
     */
    private static void renderSteeringWheelGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        SteeringReadout readout = resolveSteeringReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for steering data");
            return;
        }

        // Padding grows with width but never drops below 10; for example w = 280 gives 10 and w =
        // 560 gives 20.
        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "STEERING WHEEL", x + pad, y + pad - 2, theme.text);
        // Label width is reduced by 120 because the 108-wide badge on the right spans the same
        // rows (y+pad-2 to y+pad+14); the extra 12 leaves a gap.
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int barX = x + pad;
        int barY = y + pad + 31;
        int barW = w - pad * 2;
        // With h = 270 the bar is 30 tall; below h = 216 the 24 floor applies.
        int barH = Math.max(24, h / 9);
        drawCenteredBarGui(graphics, barX, barY, barW, barH, readout.angle(), readout.maxAngle(), theme, readout.state().color);
        graphics.drawCenteredString(font, formatAngle(readout.angle()), x + w / 2, barY - 14, theme.text);
        graphics.drawCenteredString(font, "Current angle", x + w / 2, barY + barH + 4, theme.dim);

        int cardY = barY + barH + 18;
        // room reserved for the activity line below the cards
        int footerGap = font.lineHeight;
        // Two columns with an 8 px gap. Integer division can drop a pixel, so the right-hand cards
        // use the remainder: w = 281 and pad 10 give 126 on the left and 127 on the right.
        int cardW = (w - pad * 2 - 8) / 2;
        // Two equal rows fill what is left after the cards' top, the footer line, the padding and
        // 16 px of gaps. With w = 280, h = 270 and a 9 px line height, cardY is y+89 and cardH =
        // (270-89-9-10-16)/2 = 73. The 24 floor keeps the cards readable on short panels.
        int cardH = Math.max(24, (y + h - cardY - footerGap - pad - 16) / 2);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "TARGET", formatAngle(readout.targetAngle()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, w - pad * 2 - cardW - 8, cardH, "CMD", formatAngle(readout.commandAngle()), theme, readout.state().color);

        int row2Y = cardY + cardH + 8;
        drawMetricCardGui(graphics, font, x + pad, row2Y, cardW, cardH, "GEN", MetricType.RPM.formatValue(readout.generatedSpeed()), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, row2Y, w - pad * 2 - cardW - 8, cardH, "LOG", MetricType.RPM.formatValue(readout.logicalSpeed()), theme, readout.state().color);
        // The activity line sits one pixel below the 8 px gap under the second row, inside the
        // space reserved by footerGap.
        graphics.drawCenteredString(font, truncateGui(font, readout.activityLine(), w - pad * 2), x + w / 2, row2Y + cardH + 8 + 1, theme.dim);
    }

    /**
     * Texture view of a laser sensor: one full-width POWER card, a caption, then three equal
     * STATE/HIT/RANGE cards filling the rest of the image.
     */
    private static void renderLaserSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        LaserReadout readout = resolveLaserReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for laser data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        // Images at least 360 px wide draw the title at double scale. For example, width 360 gives
        // pad 12 and scale 2, while width 200 gives pad 8 and scale 1.
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "LASER SENSOR", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // Label length is capped by how many glyph cells fit at 6 px per cell times the scale,
        // with at least 12 characters. Width 360 gives (360-24)/12 = 28 and width 200 gives 184/6
        // = 30.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        // The badge sits on the label row at the right, 92×12, and its top aligns one pixel above
        // the label baseline offset.
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int cardH = Math.max(24, height / 5);
        // Power is rounded to the nearest integer before display, so 14.6 shows as "15"; the card
        // colour comes from the unrounded value.
        drawMetricCardTexture(image, pad, contentY, width - pad * 2, cardH, "POWER", Integer.toString(Math.round(readout.currentPower())), theme, powerColor(readout.currentPower()));
        BitmapFont.drawCentered(image, "Current redstone output", pad, contentY + cardH + 3, width - pad * 2, theme.dim, 1);

        int rowY = contentY + cardH + 18;
        // Three columns with two 6 px gaps. Width 300 gives pad 10 and thirdW = (300-20-12)/3 =
        // 89, so the third card spans 200 to 289 and ends at width minus pad.
        int thirdW = (width - pad * 2 - 12) / 3;
        // The bottom row takes all remaining height but keeps at least 24 px, even on small
        // images.
        int rowH = Math.max(24, height - rowY - pad);
        drawMetricCardTexture(image, pad, rowY, thirdW, rowH, "STATE", readout.powered() ? "LIVE" : "IDLE", theme, readout.state().color);
        drawMetricCardTexture(image, pad + thirdW + 6, rowY, thirdW, rowH, "HIT", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? SAFE_ORANGE : themeNeutral());
        // RANGE and its colour both follow hitPresent, so a stale distance is never shown without
        // a hit.
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, rowY, thirdW, rowH, "RANGE", readout.hitPresent() ? formatCompact(readout.closestHitDistance()) : "--", theme, readout.hitPresent() ? theme.accent : theme.dim);
    }

    /**
     * Screen version of the laser dashboard, with the same layout but GUI spacing: 8 px gaps, 30
     * px minimum card heights and the header offsets shared with the other GUI views.
     */
    private static void renderLaserSensorGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        LaserReadout readout = resolveLaserReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for laser data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "LASER SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int cardH = Math.max(30, h / 5);
        drawMetricCardGui(graphics, font, x + pad, contentY, w - pad * 2, cardH, "POWER", Integer.toString(Math.round(readout.currentPower())), theme, powerColor(readout.currentPower()));
        graphics.drawCenteredString(font, "Current redstone output", x + w / 2, contentY + cardH + 4, theme.dim);

        int rowY = contentY + cardH + 18;
        // 16 covers the two 8 px gaps between the three columns.
        int thirdW = (w - pad * 2 - 16) / 3;
        // Measured from y+h rather than h because contentY and rowY already include the panel's y
        // offset.
        int rowH = Math.max(30, y + h - rowY - pad);
        drawMetricCardGui(graphics, font, x + pad, rowY, thirdW, rowH, "STATE", readout.powered() ? "LIVE" : "IDLE", theme, readout.state().color);
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, rowY, thirdW, rowH, "HIT", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? SAFE_ORANGE : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, rowY, thirdW, rowH, "RANGE", readout.hitPresent() ? formatCompact(readout.closestHitDistance()) : "--", theme, readout.hitPresent() ? theme.accent : theme.dim);
    }

    /**
     * Texture view of an optical sensor: a 2×2 grid of MATCH/POWER and HIT/RAY cards, then a
     * full-width BLOCK card taking the remaining height.
     */
    private static void renderOpticalSensorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        OpticalReadout readout = resolveOpticalReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for optical data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "OPTICAL SENSOR", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int halfW = (width - pad * 2 - 6) / 2;
        // Both rows of the 2×2 grid share this height; height 180 gives 20, and anything under 162
        // uses the 18 floor.
        int cardH = Math.max(18, height / 9);
        // MATCH and HIT both follow hitPresent; MATCH shows it as YES or NO, while HIT shows the
        // distance.
        drawMetricCardTexture(image, pad, contentY, halfW, cardH, "MATCH", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? SAFE_ORANGE : themeNeutral());
        drawMetricCardTexture(image, pad + halfW + 6, contentY, halfW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? POWER_ON : POWER_OFF);

        int rowY = contentY + cardH + 6;
        drawMetricCardTexture(image, pad, rowY, halfW, cardH, "HIT", readout.hitPresent() ? formatCompact(readout.hitDistance()) : "--", theme, readout.hitPresent() ? SAFE_ORANGE : theme.dim);
        // RAY always shows rayDistance, with or without a hit.
        drawMetricCardTexture(image, pad + halfW + 6, rowY, halfW, cardH, "RAY", formatCompact(readout.rayDistance()), theme, theme.accent);

        int blockY = rowY + cardH + 12;
        // The 12 px gap above the BLOCK card is wider than the 6 px gap inside the grid, and the
        // card stretches to the bottom padding with a 22 px minimum.
        drawMetricCardTexture(image, pad, blockY, width - pad * 2, Math.max(22, height - blockY - pad), "BLOCK", readout.blockName(), theme, readout.hitPresent() ? theme.text : theme.dim);
    }

    /**
     * Screen version of the optical dashboard, with 8 px column gaps and a 22 px minimum grid card
     * height.
     */
    private static void renderOpticalSensorGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        OpticalReadout readout = resolveOpticalReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for optical data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "OPTICAL SENSOR", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int halfW = (w - pad * 2 - 8) / 2;
        int cardH = Math.max(22, h / 9);
        drawMetricCardGui(graphics, font, x + pad, contentY, halfW, cardH, "MATCH", boolText(readout.hitPresent(), "YES", "NO"), theme, readout.hitPresent() ? SAFE_ORANGE : themeNeutral());
        drawMetricCardGui(graphics, font, x + pad + halfW + 8, contentY, halfW, cardH, "POWER", boolText(readout.powered(), "ON", "OFF"), theme, readout.powered() ? POWER_ON : POWER_OFF);

        int rowY = contentY + cardH + 8;
        drawMetricCardGui(graphics, font, x + pad, rowY, halfW, cardH, "HIT", readout.hitPresent() ? formatCompact(readout.hitDistance()) : "--", theme, readout.hitPresent() ? SAFE_ORANGE : theme.dim);
        drawMetricCardGui(graphics, font, x + pad + halfW + 8, rowY, halfW, cardH, "RAY", formatCompact(readout.rayDistance()), theme, theme.accent);

        int blockY = rowY + cardH + 12;
        // As in the laser GUI, the remaining height is measured from y+h because blockY already
        // includes y.
        drawMetricCardGui(graphics, font, x + pad, blockY, w - pad * 2, Math.max(24, y + h - blockY - pad), "BLOCK", readout.blockName(), theme, readout.hitPresent() ? theme.text : theme.dim);
    }

    /**
     * Texture view of a navigation table: a bearing bar with its angle above, then three rows of
     * three cards. The rows hold the target distance figures, then the UP/NORTH/EAST powers, then
     * the DOWN/SOUTH/WEST powers.
     */
    private static void renderNavigationTableTexture(NativeImage image, SourceSelection selection, DisplayTheme theme) {
        NavigationReadout readout = resolveNavigationReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for nav data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        int scale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "NAVIGATION TABLE", pad, pad, theme.text, scale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, scale)))), pad, pad + BitmapFont.textHeight(scale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(scale) + 1, 92, 12, readout.state().label, readout.state().color);

        int contentY = pad + BitmapFont.textHeight(scale) + 22;
        int barH = Math.max(18, height / 10);
        // The bar scale is fixed at 180 rather than derived from the data, so a bearing of ±180
        // fills one half completely and 90 fills it half way.
        drawCenteredBarTexture(image, pad, contentY, width - pad * 2, barH, readout.signedAngle(), 180f, theme, readout.state().color);
        // The angle text uses the same width-based scale rule as the title.
        BitmapFont.drawCentered(image, formatAngle(readout.signedAngle()), pad, contentY - 14, width - pad * 2, theme.text, width >= 360 ? 2 : 1);
        BitmapFont.drawCentered(image, "Relative bearing", pad, contentY + barH + 3, width - pad * 2, theme.dim, 1);

        int rowY = contentY + barH + 18;
        int thirdW = (width - pad * 2 - 12) / 3;
        // The first two rows get an equal third of the remaining height minus one gap. The last
        // row is sized separately below and absorbs any rounding remainder.
        int rowH = Math.max(20, (height - rowY - pad - 6) / 3);
        drawMetricCardTexture(image, pad, rowY, thirdW, rowH, "DIST", readout.hasTarget() ? formatCompact(readout.distanceToTarget()) : "--", theme, theme.accent);
        // The RATE colour is chosen from the sign of distanceDelta even when no target is set and
        // the value shows "--": zero or negative takes the first colour, positive the second.
        drawMetricCardTexture(image, pad + thirdW + 6, rowY, thirdW, rowH, "RATE", readout.hasTarget() ? formatSignedBlocksPerSecond(readout.distanceDelta()) : "--", theme, readout.distanceDelta() <= 0.0F ? SAFE_ORANGE : ALERT_AMBER);
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, rowY, thirdW, rowH, "LAST", readout.hasTarget() ? formatCompact(readout.lastDistanceToTarget()) : "--", theme, theme.text);

        int row2Y = rowY + rowH + 6;
        drawMetricCardTexture(image, pad, row2Y, thirdW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardTexture(image, pad + thirdW + 6, row2Y, thirdW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, row2Y, thirdW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int row3Y = row2Y + rowH + 6;
        // The bottom row stretches to the bottom padding, so it can end up taller than the first
        // two rows.
        int row3H = Math.max(18, height - row3Y - pad);
        drawMetricCardTexture(image, pad, row3Y, thirdW, row3H, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardTexture(image, pad + thirdW + 6, row3Y, thirdW, row3H, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardTexture(image, pad + (thirdW + 6) * 2, row3Y, thirdW, row3H, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * Screen version of the navigation dashboard, with the same three rows of cards and 8 px gaps.
     */
    private static void renderNavigationTableGui(GuiGraphics graphics, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        NavigationReadout readout = resolveNavigationReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, w, h, theme, "Waiting for nav data");
            return;
        }

        int pad = Math.max(10, w / 28);
        graphics.drawString(font, "NAVIGATION TABLE", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int contentY = y + pad + 31;
        int barH = Math.max(24, h / 10);
        drawCenteredBarGui(graphics, x + pad, contentY, w - pad * 2, barH, readout.signedAngle(), 180f, theme, readout.state().color);
        graphics.drawCenteredString(font, formatAngle(readout.signedAngle()), x + w / 2, contentY - 14, theme.text);
        graphics.drawCenteredString(font, "Relative bearing", x + w / 2, contentY + barH + 4, theme.dim);

        int rowY = contentY + barH + 18;
        int thirdW = (w - pad * 2 - 16) / 3;
        // With w = 280 and h = 300: pad 10, contentY y+41, barH 30, rowY y+89, so rowH =
        // (300-89-10-8)/3 = 64. That puts row2Y at y+161 and row3Y at y+233.
        int rowH = Math.max(24, (y + h - rowY - pad - 8) / 3);
        drawMetricCardGui(graphics, font, x + pad, rowY, thirdW, rowH, "DIST", readout.hasTarget() ? formatCompact(readout.distanceToTarget()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, rowY, thirdW, rowH, "RATE", readout.hasTarget() ? formatSignedBlocksPerSecond(readout.distanceDelta()) : "--", theme, readout.distanceDelta() <= 0.0F ? SAFE_ORANGE : ALERT_AMBER);
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, rowY, thirdW, rowH, "LAST", readout.hasTarget() ? formatCompact(readout.lastDistanceToTarget()) : "--", theme, theme.text);

        int row2Y = rowY + rowH + 8;
        drawMetricCardGui(graphics, font, x + pad, row2Y, thirdW, rowH, "UP", formatPower(readout.powerUp()), theme, powerColor(readout.powerUp()));
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, row2Y, thirdW, rowH, "NORTH", formatPower(readout.powerNorth()), theme, powerColor(readout.powerNorth()));
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, row2Y, thirdW, rowH, "EAST", formatPower(readout.powerEast()), theme, powerColor(readout.powerEast()));

        int row3Y = row2Y + rowH + 8;
        // Continuing that example, row3H = 300-233-10 = 57, which ends the last row exactly at the
        // bottom padding.
        int row3H = Math.max(24, y + h - row3Y - pad);
        drawMetricCardGui(graphics, font, x + pad, row3Y, thirdW, row3H, "DOWN", formatPower(readout.powerDown()), theme, powerColor(readout.powerDown()));
        drawMetricCardGui(graphics, font, x + pad + thirdW + 8, row3Y, thirdW, row3H, "SOUTH", formatPower(readout.powerSouth()), theme, powerColor(readout.powerSouth()));
        drawMetricCardGui(graphics, font, x + pad + (thirdW + 8) * 2, row3Y, thirdW, row3H, "WEST", formatPower(readout.powerWest()), theme, powerColor(readout.powerWest()));
    }

    /**
     * Snapshot of a linked typewriter. hasText and text drive the operator-note footers, and
     * powered selects the status wording.
     */
    private record LinkedTypewriterReadout(
        String text,
        boolean hasText,
        boolean powered,
        float typedLength,
        float activeKeys,
        StateInfo state
    ) {
        /**
         * Powered with text is checked first. After that, powered alone, then stored text alone,
         * and finally the empty case each get their own line.
         */
        private String statusLine() {
            if (this.powered && this.hasText) {
                return "Operator linked \u2022 live text buffered";
            }

            return this.powered
                ? "Operator linked \u2022 awaiting input"
                : this.hasText
                    ? "Stored entry available for later flight-deck views"
                    : "No buffered entry";
        }
    }

    /**
     * Texture layout, top to bottom: a header with title, cycle text, label and badge, then a
     * bordered entry box with up to three wrapped lines, a row of three metric cards and a status
     * line.
     */
    private static void renderLinkedTypewriterTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        LinkedTypewriterReadout readout = resolveLinkedTypewriterReadout(sel);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for typewriter data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        // Padding scales with width but never drops below 8 px: 512 wide gives 18, 128 wide gives
        // 8.
        int pad = Math.max(8, w / 28);
        // The title is drawn at double size only on images at least 360 px wide, and every
        // vertical offset below follows from textHeight at that scale.
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "LINKED TYPEWRITER", pad, pad, theme.text, titleScale);
        // The cycle text is right-aligned so that it ends exactly at the right padding edge.
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // Bitmap glyphs advance 6 pixels per character at scale 1
        BitmapFont.drawString(image, truncate(sel.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        // The 12 px badge starts 1 px below the title, level with the label line (which starts at
        // +3), and is pinned to the right padding edge.
        int badgeY = pad + BitmapFont.textHeight(titleScale) + 1;
        drawBadgeTexture(image, w - pad - 92, badgeY, 92, 12, readout.state().label, readout.state().color);

        int entryX = pad;
        // The 19 px gap below the title clears both the label line and the badge, which ends at
        // +13.
        int entryY = pad + BitmapFont.textHeight(titleScale) + 19;
        int entryW = w - pad * 2;
        // The entry box takes a third of the height, but at least 36 px, so it can always hold its
        // header plus one line.
        int entryH = Math.max(36, h / 3);
        TextureGraphRenderer.fillRect(image, entryX, entryY, entryW, entryH, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, entryX, entryY, entryW, entryH, 1, readout.state().color);
        BitmapFont.drawString(image, "LIVE ENTRY", entryX + 4, entryY + 3, theme.dim, 1);

        // Wraps at about 6 px per glyph after 10 px of inner margin, keeping at most 3 lines: a
        // 476 px box allows 466 / 6 = 77 characters per line.
        String[] lines = wrapText(readout.text(), Math.max(10, (entryW - 10) / 6), 3);
        // An empty wrap result means there is nothing to show, so a centred placeholder replaces
        // the text block.
        if (lines.length == 0) {
            BitmapFont.drawCentered(image, "NO TEXT BUFFERED", entryX, entryY + entryH / 2 - 4,
                    entryW, theme.dim, 1);
        } else {
            // Centres the 10 px-pitch lines in the space below the 15 px header. With entryH 170
            // and 3 lines: 15 + (170 - 18 - 30) / 2 = 76. Math.max stops a short box (36 px: 36 -
            // 48 = -12) from pushing the text up into the header.
            int textY = entryY + 15 + Math.max(0, (entryH - 18 - lines.length * 10) / 2);
            for (int i = 0; i < lines.length; i++) {
                BitmapFont.drawCentered(image, lines[i], entryX, textY + i * 10,
                        entryW, theme.text, 1);
            }
        }

        int cardsY = entryY + entryH + 10;
        // Three equal cards separated by two 6 px gaps, hence the 12 subtracted before dividing.
        int cardW = (w - pad * 2 - 12) / 3;
        int cardH = Math.max(22, h / 8);
        // The POWER card turns green only when powered and falls back to the theme's dim colour
        // otherwise.
        int power = readout.powered() ? POWER_ON : theme.dim;
        drawMetricCardTexture(image, entryX, cardsY, cardW, cardH, "POWER", readout.powered() ? "ONLINE" : "OFFLINE", theme, power);
        drawMetricCardTexture(image, entryX + cardW + 6, cardsY, cardW, cardH, "CHARS",
                Integer.toString(Math.round(readout.typedLength())), theme, readout.hasText() ? SAFE_ORANGE : theme.dim);
        // KEYS is highlighted orange only when activeKeys exceeds 0.5; otherwise it takes the
        // state badge colour.
        drawMetricCardTexture(image, entryX + (cardW + 6) * 2, cardsY, cardW, cardH, "KEYS",
                Integer.toString(Math.round(readout.activeKeys())), theme, readout.activeKeys() > 0.5f ? ALERT_AMBER : readout.state().color);

        // The status line is cut to about one character per 6 px of box width, with a floor of 16
        // characters.
        BitmapFont.drawCentered(image, truncate(readout.statusLine(), Math.max(16, entryW / 6)),
                entryX, cardsY + cardH + 8, entryW, theme.accent, 1);
    }

    /**
     * GUI counterpart of the typewriter texture, with the same sections. It uses fixed offsets
     * sized for the game font instead of a title scale, and truncates by pixel width because glyph
     * widths vary.
     */
    private static void renderLinkedTypewriterGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                                 SourceSelection sel, DisplayTheme theme) {
        LinkedTypewriterReadout readout = resolveLinkedTypewriterReadout(sel);
        if (readout == null) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for typewriter data");
            return;
        }

        // GUI padding has a floor of 10 px instead of 8.
        int pad = Math.max(10, w / 28);
        gfx.drawString(font, "LINKED TYPEWRITER", x + pad, y + pad - 2, theme.text);
        // 120 px is held back for the 108 px badge and its margin, so the label never runs under
        // it.
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int entryX = x + pad;
        int entryY = y + pad + 28;
        int entryW = w - pad * 2;
        // The floor is 48 rather than 36 because the game font's lines are taller than the bitmap
        // glyphs.
        int entryH = Math.max(48, h / 3);
        gfx.fill(entryX, entryY, entryX + entryW, entryY + entryH, darken(theme.graphBg, 0.9f));
        borderGui(gfx, entryX, entryY, entryW, entryH, readout.state().color);
        gfx.drawString(font, "Live entry", entryX + 4, entryY + 4, theme.dim);

        // Wraps at a rough 7 px per character, with a floor of 12. Each line is then also cut to
        // the real pixel width, since the character estimate can overshoot.
        String[] lines = wrapText(readout.text(), Math.max(12, entryW / 7), 3);
        if (lines.length == 0) {
            // x + w / 2 is also the centre of the entry box, because the box is inset by the same
            // pad on both sides.
            gfx.drawCenteredString(font, "No text buffered", x + w / 2, entryY + entryH / 2 - font.lineHeight / 2, theme.dim);
        } else {
            // Same centring as the texture version, using font.lineHeight as the line pitch and a
            // 16 px header allowance.
            int lineY = entryY + 16 + Math.max(0, (entryH - 20 - lines.length * font.lineHeight) / 2);
            for (int i = 0; i < lines.length; i++) {
                gfx.drawCenteredString(font, truncateGui(font, lines[i], entryW - 10), x + w / 2,
                        lineY + i * font.lineHeight, theme.text);
            }
        }

        int cardsY = entryY + entryH + 12;
        // Three cards with two 8 px gaps, hence 16.
        int cardW = (w - pad * 2 - 16) / 3;
        int cardH = Math.max(30, h / 8);
        int power = readout.powered() ? POWER_ON : theme.dim;
        drawMetricCardGui(gfx, font, x + pad, cardsY, cardW, cardH, "POWER", readout.powered() ? "ONLINE" : "OFFLINE", theme, power);
        drawMetricCardGui(gfx, font, x + pad + cardW + 8, cardsY, cardW, cardH, "CHARS",
                Integer.toString(Math.round(readout.typedLength())), theme, readout.hasText() ? SAFE_ORANGE : theme.dim);
        drawMetricCardGui(gfx, font, x + pad + (cardW + 8) * 2, cardsY, cardW, cardH, "KEYS",
                Integer.toString(Math.round(readout.activeKeys())), theme, readout.activeKeys() > 0.5f ? ALERT_AMBER : readout.state().color);

        gfx.drawCenteredString(font, truncateGui(font, readout.statusLine(), entryW), x + w / 2,
                cardsY + cardH + 8, theme.accent);
    }

    /**
     * Hot air burner texture: the header shows the source type in upper case, then a 4 by 2 grid
     * of cards fills the rest of the image. sourceType must be non-null here, since toUpperCase is
     * called on it.
     */
    private static void renderHotAirBurnerTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        HotAirBurnerReadout readout = resolveHotAirBurnerReadout(sel);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for hot air data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, sel.sourceType.toUpperCase(), pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // The label limit shrinks at double title scale. With w 512, pad 18 and scale 2: (512 -
        // 36) / 12 = 39 characters; the floor is 12.
        BitmapFont.drawString(image, truncate(sel.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 96, pad + BitmapFont.textHeight(titleScale) + 1,
                96, 12, readout.state().label, readout.state().color);

        // The grid starts 21 px below the title, clearing the label and the badge.
        int gridY = pad + BitmapFont.textHeight(titleScale) + 21;
        // Four columns with three 6 px gaps, hence 18.
        int gridW = (w - pad * 2 - 18) / 4;
        // The two rows split whatever height remains after the pad and one 6 px row gap. With h
        // 256 and gridY 60: (256 - 60 - 18 - 6) / 2 = 86 px per card, never less than 18.
        int cardH = Math.max(18, (h - gridY - pad - 6) / 2);
        drawMetricCardTexture(image, pad, gridY, gridW, cardH, "SIGNAL", formatPower(readout.signalStrength()),
                theme, powerColor(readout.signalStrength()));
        drawMetricCardTexture(image, pad + gridW + 6, gridY, gridW, cardH, "OUTPUT",
                formatCompact(readout.gasOutput()), theme, theme.accent);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, gridY, gridW, cardH, "TARGET",
                formatCompact(readout.targetVolume()), theme, readout.state().color);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, gridY, gridW, cardH, "CAP",
                formatCompact(readout.capacityVolume()), theme, theme.text);

        int row2Y = gridY + cardH + 6;
        drawMetricCardTexture(image, pad, row2Y, gridW, cardH, "GAS", readout.gasTypeText(), theme, theme.accent);
        drawMetricCardTexture(image, pad + gridW + 6, row2Y, gridW, cardH, "FLOW",
                readout.flowValue(), theme, readout.flowColor());
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row2Y, gridW, cardH, "FILL",
                readout.fillValue(), theme, readout.fillColor(theme));
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row2Y, gridW, cardH, "LIFT",
                formatCompact(readout.balloonLift()), theme, readout.balloonLift() > 0.01f ? SAFE_ORANGE : theme.dim);

        // Powered but unable to output: outline the whole panel as a warning
        if (readout.powered() && !readout.canOutput()) {
            // A 2 px orange frame inset by 1 px covers the whole image, drawn after the cards so
            // it sits on top.
            TextureGraphRenderer.drawBorder(image, 1, 1, w - 2, h - 2, 2, ALERT_AMBER);
        }
    }

    /**
     * GUI form of the hot air layout. The source type is shown exactly as stored, not upper-cased,
     * and the gaps are 8 px instead of 6.
     */
    private static void renderHotAirBurnerGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                             SourceSelection sel, DisplayTheme theme) {
        HotAirBurnerReadout readout = resolveHotAirBurnerReadout(sel);
        if (readout == null) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for hot air data");
            return;
        }

        int pad = Math.max(10, w / 28);
        gfx.drawString(font, sel.sourceType, x + pad, y + pad - 2, theme.text);
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int gridY = y + pad + 30;
        int gridW = (w - pad * 2 - 24) / 4;
        // gridY is an absolute screen coordinate, so the remaining height is measured from y + h
        // rather than from h.
        int cardH = Math.max(24, (y + h - gridY - pad - 8) / 2);
        drawMetricCardGui(gfx, font, x + pad, gridY, gridW, cardH, "SIGNAL", formatPower(readout.signalStrength()),
                theme, powerColor(readout.signalStrength()));
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, gridY, gridW, cardH, "OUTPUT",
                formatCompact(readout.gasOutput()), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, gridY, gridW, cardH, "TARGET",
                formatCompact(readout.targetVolume()), theme, readout.state().color);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, gridY, gridW, cardH, "CAP",
                formatCompact(readout.capacityVolume()), theme, theme.text);

        int row2Y = gridY + cardH + 8;
        drawMetricCardGui(gfx, font, x + pad, row2Y, gridW, cardH, "GAS", readout.gasTypeText(), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row2Y, gridW, cardH, "FLOW",
                readout.flowValue(), theme, readout.flowColor());
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row2Y, gridW, cardH, "FILL",
                readout.fillValue(), theme, readout.fillColor(theme));
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row2Y, gridW, cardH, "LIFT",
                formatCompact(readout.balloonLift()), theme, readout.balloonLift() > 0.01f ? SAFE_ORANGE : theme.dim);

        // The same powered-but-not-outputting warning, as a 1 px GUI border just inside the panel
        // bounds.
        if (readout.powered() && !readout.canOutput()) {
            borderGui(gfx, x + 1, y + 1, w - 2, h - 2, ALERT_AMBER);
        }
    }

    /**
     * Contraption texture: a solver diagram, two rows of four force cards and a footer showing the
     * net margins. The null check must come first, because the || short-circuits before
     * hasLiveForceData is called on a null readout.
     */
    private static void renderContraptionInfoTexture(NativeImage image, SourceSelection sel, DisplayTheme theme) {
        ContraptionInfoReadout readout = resolveContraptionInfoReadout(sel);
        if (readout == null || !readout.hasLiveForceData()) {
            renderUnsupportedTexture(image, theme, "Waiting for contraption force data");
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int titleScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "CONTRAPTION INFO", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(sel), w - pad, pad, theme.dim, 1);
        // Unlike the other layouts, this reserves a fixed 100 px for the 98 px badge and ignores
        // title scale, with a floor of 14 characters.
        BitmapFont.drawString(image, truncate(sel.label, Math.max(14, (w - pad * 2 - 100) / 6)),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 98, pad + BitmapFont.textHeight(titleScale) + 1,
                98, 12, readout.state().label, readout.state().color);

        int solverY = pad + BitmapFont.textHeight(titleScale) + 20;
        // The solver area takes a third of the height, but at least 54 px.
        int solverH = Math.max(54, h / 3);
        drawContraptionSolverTexture(image, pad, solverY, w - pad * 2, solverH, readout, theme);

        int row1Y = solverY + solverH + 6;
        // row1H actually sizes the footer strip; the cards use row1CardH below.
        int row1H = Math.max(18, h / 8);
        int gridW = (w - pad * 2 - 18) / 4;
        // The two card rows share what is left after the footer, the pad and a 6 px gap: with h
        // 400, row1Y 200 and pad 18, that gives (400 - 200 - 50 - 18 - 6) / 2 = 63.
        int row1CardH = Math.max(18, (h - row1Y - row1H - pad - 6) / 2);
        drawMetricCardTexture(image, pad, row1Y, gridW, row1CardH, "THRUST", formatForce(readout.thrust()), theme, SAFE_ORANGE);
        drawMetricCardTexture(image, pad + gridW + 6, row1Y, gridW, row1CardH, "BRAKE", formatForce(readout.reverseForce()), theme, ALERT_AMBER);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row1Y, gridW, row1CardH, "WEIGHT", formatForce(readout.gravity()), theme, DANGER_RED);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row1Y, gridW, row1CardH, "SUPPORT", formatForce(readout.upwardForce()), theme, SAFE_ORANGE);

        int row2Y = row1Y + row1CardH + 6;
        drawMetricCardTexture(image, pad, row2Y, gridW, row1CardH, "LEVIT", formatForce(readout.levitationSupport()), theme, 0xFF00CCFF);
        drawMetricCardTexture(image, pad + gridW + 6, row2Y, gridW, row1CardH, "BALLOON", formatForce(readout.balloonSupport()), theme, theme.accent);
        drawMetricCardTexture(image, pad + (gridW + 6) * 2, row2Y, gridW, row1CardH, "AERO", formatForce(readout.aeroSupport()), theme, POWER_ON);
        drawMetricCardTexture(image, pad + (gridW + 6) * 3, row2Y, gridW, row1CardH, "PROP", formatForce(readout.propulsionSupport()), theme, SAFE_ORANGE);

        int footerY = row2Y + row1CardH + 6;
        // Both margins go through formatSignedForce, so a surplus and a deficit can be told apart
        // in the footer text.
        String footer = "Net Vertical " + formatSignedForce(readout.verticalMargin())
                + " \u2022 Forward Margin " + formatSignedForce(readout.thrustMargin());
        TextureGraphRenderer.fillRect(image, pad, footerY, w - pad * 2, row1H, darken(theme.graphBg, 0.9f));
        TextureGraphRenderer.drawBorder(image, pad, footerY, w - pad * 2, row1H, 1, readout.state().color);
        BitmapFont.drawString(image, "SOLVER", pad + 4, footerY + 3, theme.dim, 1);
        // The footer is cut to about 6 px per character inside a 10 px margin and centred
        // vertically in the strip, with the bitmap font's half-height taken as 4.
        BitmapFont.drawCentered(image, truncate(footer, Math.max(18, (w - pad * 2 - 10) / 6)),
                pad, footerY + row1H / 2 - 4, w - pad * 2, theme.text, 1);
    }

    /**
     * GUI form of the contraption layout. The solver floor rises to 82 px and the gaps to 8 px, to
     * suit the larger font.
     */
    private static void renderContraptionInfoGui(GuiGraphics gfx, Font font, int x, int y, int w, int h,
                                                SourceSelection sel, DisplayTheme theme) {
        ContraptionInfoReadout readout = resolveContraptionInfoReadout(sel);
        if (readout == null || !readout.hasLiveForceData()) {
            drawUnsupportedGui(gfx, font, x, y, w, h, theme, "Waiting for contraption force data");
            return;
        }

        int pad = Math.max(10, w / 28);
        gfx.drawString(font, "CONTRAPTION INFO", x + pad, y + pad - 2, theme.text);
        gfx.drawString(font, truncateGui(font, sel.label, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(gfx, font, x + w - pad - 112, y + pad - 2, 112, 16, readout.state().label, readout.state().color);

        int solverY = y + pad + 30;
        int solverH = Math.max(82, h / 3);
        drawContraptionSolverGui(gfx, font, x + pad, solverY, w - pad * 2, solverH, readout, theme);

        int row1Y = solverY + solverH + 8;
        int row1H = Math.max(22, h / 8);
        int gridW = (w - pad * 2 - 24) / 4;
        // Measured from y + h because row1Y is already absolute.
        int row1CardH = Math.max(24, (y + h - row1Y - row1H - pad - 8) / 2);
        drawMetricCardGui(gfx, font, x + pad, row1Y, gridW, row1CardH, "THRUST", formatForce(readout.thrust()), theme, SAFE_ORANGE);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row1Y, gridW, row1CardH, "BRAKE", formatForce(readout.reverseForce()), theme, ALERT_AMBER);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row1Y, gridW, row1CardH, "WEIGHT", formatForce(readout.gravity()), theme, DANGER_RED);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row1Y, gridW, row1CardH, "SUPPORT", formatForce(readout.upwardForce()), theme, SAFE_ORANGE);

        int row2Y = row1Y + row1CardH + 8;
        drawMetricCardGui(gfx, font, x + pad, row2Y, gridW, row1CardH, "LEVIT", formatForce(readout.levitationSupport()), theme, 0xFF00CCFF);
        drawMetricCardGui(gfx, font, x + pad + gridW + 8, row2Y, gridW, row1CardH, "BALLOON", formatForce(readout.balloonSupport()), theme, theme.accent);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 2, row2Y, gridW, row1CardH, "AERO", formatForce(readout.aeroSupport()), theme, POWER_ON);
        drawMetricCardGui(gfx, font, x + pad + (gridW + 8) * 3, row2Y, gridW, row1CardH, "PROP", formatForce(readout.propulsionSupport()), theme, SAFE_ORANGE);

        int footerY = row2Y + row1CardH + 8;
        String footer = "Net Vertical " + formatSignedForce(readout.verticalMargin())
                + " \u2022 Forward Margin " + formatSignedForce(readout.thrustMargin());
        gfx.fill(x + pad, footerY, x + w - pad, footerY + row1H, darken(theme.graphBg, 0.9f));
        borderGui(gfx, x + pad, footerY, w - pad * 2, row1H, readout.state().color);
        gfx.drawString(font, "Solver", x + pad + 4, footerY + 4, theme.dim);
        // Centres the footer text on the strip's middle and then shifts it 3 px down, which clears
        // the "Solver" caption drawn at +4.
        gfx.drawCenteredString(font, truncateGui(font, footer, w - pad * 2 - 12), x + w / 2, footerY + row1H / 2 - font.lineHeight / 2 + 3, theme.text);
    }

    /**
     * Snapshot of every readout the flight deck can show, plus the chosen vehicle preset, the
     * counts boundSources and liveSources, a StateInfo and three prepared text lines. The horizon
     * treats a null gimbal as having no attitude feed and draws a notice instead of the ladder.
     */
    private record AeroFlightDeckReadout(PortableEngineReadout engine,
                                         VelocityReadout velocity,
                                         GimbalReadout gimbal,
                                         AltitudeReadout altitude,
                                         DockingReadout docking,
                                         SteeringReadout steering,
                                         LaserReadout laser,
                                         OpticalReadout optical,
                                         NavigationReadout navigation,
                                         HotAirBurnerReadout liftEmitter,
                                         ContraptionInfoReadout contraption,
                                         LinkedTypewriterReadout typewriter,
                                         HeadingReadout heading,
                                         StatsDisplaySettings.VehiclePreset effectivePreset,
                                         int boundSources,
                                         int liveSources,
                                         StateInfo state,
                                         String subTitle,
                                         String deckLine,
                                         String footerText) {    }

    private static void renderAeroFlightDeckTexture(NativeImage img, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        // Padding scales with width but never drops below 8 px; for example, width 560 gives
        // 560/28 = 20, while width 200 gives 7 and is raised to 8.
        int pad = Math.max(8, img.getWidth() / 28);
        int headerScale = img.getWidth() >= 360 ? 2 : 1;
        BitmapFont.drawString(img, "AERO FLIGHT DECK", pad, pad, theme.text, headerScale);
        // The denominator is raised to at least 1, so a deck with no bound sources reads "0/1
        // live" rather than "0/0 live".
        BitmapFont.drawRight(img, readout.liveSources + "/" + Math.max(1, readout.boundSources) + " live",
            img.getWidth() - pad, pad, theme.dim, 1);
        // The character budget divides the free width by 6, treating each scale-1 glyph as 6 px,
        // and reserves 100 px for the 92 px state badge on the same line; width 560 with pad 20
        // gives (560-40-100)/6 = 70 characters.
        BitmapFont.drawString(img, truncate(readout.subTitle, Math.max(18, (img.getWidth() - pad * 2 - 100) / 6)),
            pad, pad + BitmapFont.textHeight(headerScale) + 3, theme.dim, 1);
        drawBadgeTexture(
            img,
            img.getWidth() - pad - 92,
            pad + BitmapFont.textHeight(headerScale) + 1,
            92,
            12,
            readout.state.label,
            readout.state.color
        );
        // The health row sits 18 px below the header text, which leaves room for the subtitle line
        // and badge above it.
        int sourceHealthY = pad + BitmapFont.textHeight(headerScale) + 18;
        drawAeroSourceHealthTexture(img, pad, sourceHealthY, img.getWidth() - pad * 2, 12, readout, theme);
        int noteY = sourceHealthY + 13;
        BitmapFont.drawString(img, truncate(readout.deckLine, Math.max(16, (img.getWidth() - pad * 2) / 6)),
            pad, noteY, theme.accent, 1);
        int sectionY = noteY + 12;
        // The engine strip is reserved first (height/5, at least 28) so that the card grid splits
        // only the remaining height.
        int engineHeight = Math.max(28, img.getHeight() / 5);
        // The 12 subtracted covers the two 6 px gaps between the three stacked rows; the remainder
        // is split in thirds because the left column holds one drive row plus a two-row attitude
        // panel.
        int availableH = img.getHeight() - sectionY - engineHeight - pad - 12;
        int leftH = Math.max(18, availableH / 3);
        // Two equal columns with a 6 px gutter; width 560 and pad 20 give leftW (560-40-12)/2 =
        // 254, rightX 280, rightW 260, and altHalfW (260-6)/2 = 127, leaving 127 for the range
        // card.
        int leftW = Math.max(84, (img.getWidth() - pad * 2 - 12) / 2);
        int rightX = pad + leftW + 6;
        int rightW = img.getWidth() - pad - rightX;
        int altHalfW = Math.max(28, (rightW - 6) / 2);
        drawAeroDriveSectionTexture(img, pad, sectionY, leftW, leftH, readout, selection, theme);
        drawMetricCardTexture(img, rightX, sectionY, altHalfW, leftH,
            "ALTITUDE", aeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme));
        drawMetricCardTexture(img, rightX + altHalfW + 6, sectionY, rightW - altHalfW - 6, leftH,
            aeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme));
        int attY = sectionY + leftH + 6;
        // The attitude panel spans two rows plus their gap, so its bottom lines up with the
        // bridge-orders card that sits under the margin cards on the right.
        int attH = leftH * 2 + 6;
        int attW = leftW;
        drawAeroOrientationTexture(img, pad, attY, attW, attH, readout, theme);
        int metricHalfW = Math.max(28, (rightW - 6) / 2);
        drawAeroMarginSectionTexture(img, rightX, attY, metricHalfW, leftH,
            "VERT MARGIN", aeroVerticalValue(readout), aeroVerticalTag(readout),
            aeroVerticalNumeric(readout), aeroVerticalScale(readout), theme, aeroVerticalColor(readout, theme));
        drawAeroMarginSectionTexture(img, rightX + metricHalfW + 6, attY, rightW - metricHalfW - 6, leftH,
            "FORWARD", aeroForwardValue(readout), aeroForwardTag(readout),
            aeroForwardNumeric(readout), aeroForwardScale(readout), theme, aeroForwardColor(readout, theme));
        // The bridge-orders card starts one row and one gap below attY, which completes the right
        // column beside the taller attitude panel.
        drawAeroBridgeOrdersTexture(img, rightX, attY + leftH + 6, rightW, leftH, readout, theme);
        int engineY = attY + attH + 6;
        // The texture engine-strip drawer takes selection before readout, while the GUI version
        // takes readout first.
        drawAeroEngineStripTexture(img, pad, engineY, leftW, engineHeight, selection, readout, theme);
        drawAeroShipStatusTexture(img, rightX, engineY, rightW, engineHeight, readout, theme);
    }

    /**
     * Same layout as the texture path, but in screen coordinates offset by x and y, with 8 px gaps
     * and larger minimum sizes to suit the GUI font.
     */
    private static void renderAeroFlightDeckGui(GuiGraphics g, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        int pad = Math.max(10, w / 28);
        g.drawString(font, "AERO FLIGHT DECK", x + pad, y + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, readout.subTitle, w - pad * 2 - 120), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(g, font, x + w - pad - 108, y + pad - 2, 108, 16, readout.state.label, readout.state.color);
        int sourceHealthY = y + pad + 22;
        drawAeroSourceHealthGui(g, font, x + pad, sourceHealthY, w - pad * 2, 14, readout, theme);
        g.drawString(font, truncateGui(font, readout.deckLine, w - pad * 2), x + pad, sourceHealthY + 14, theme.accent);
        int sectionY = sourceHealthY + 28;
        int engineHeight = Math.max(22, h / 7);
        // sectionY is already absolute, so the usable height is measured from y + h instead of
        // from h alone.
        int availableH = y + h - sectionY - engineHeight - pad - 16;
        int leftH = Math.max(24, availableH / 3);
        int leftW = Math.max(104, (w - pad * 2 - 16) / 2);
        int rightX = x + pad + leftW + 8;
        int rightW = x + w - pad - rightX;
        int altHalfW = Math.max(40, (rightW - 8) / 2);
        drawAeroDriveSectionGui(g, font, x + pad, sectionY, leftW, leftH, readout, selection, theme);
        drawMetricCardGui(g, font, rightX, sectionY, altHalfW, leftH,
            "ALTITUDE", aeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme));
        drawMetricCardGui(g, font, rightX + altHalfW + 8, sectionY, rightW - altHalfW - 8, leftH,
            aeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme));
        int attY = sectionY + leftH + 8;
        int attH = leftH * 2 + 8;
        int attW = leftW;
        drawAeroOrientationGui(g, font, x + pad, attY, attW, attH, readout, theme);
        int metricHalfW = Math.max(40, (rightW - 8) / 2);
        drawAeroMarginSectionGui(g, font, rightX, attY, metricHalfW, leftH,
            "VERT MARGIN", aeroVerticalValue(readout), aeroVerticalTag(readout),
            aeroVerticalNumeric(readout), aeroVerticalScale(readout), theme, aeroVerticalColor(readout, theme));
        drawAeroMarginSectionGui(g, font, rightX + metricHalfW + 8, attY, rightW - metricHalfW - 8, leftH,
            "FORWARD", aeroForwardValue(readout), aeroForwardTag(readout),
            aeroForwardNumeric(readout), aeroForwardScale(readout), theme, aeroForwardColor(readout, theme));
        drawAeroBridgeOrdersGui(g, font, rightX, attY + leftH + 8, rightW, leftH, readout, theme);
        int engineY = attY + attH + 8;
        drawAeroEngineStripGui(g, font, x + pad, engineY, leftW, engineHeight, readout, selection, theme);
        drawAeroShipStatusGui(g, font, rightX, engineY, rightW, engineHeight, readout, theme);
    }

    /**
     * Compact pinned-HUD layout with a fixed 6 px pad. It has three header text lines, a
     * two-column body, and a 30 px footer split into propulsion and guidance. Text colours go
     * through applyPinnedHudOpacity.
     */
    private static void renderAeroFlightDeckCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, SourceSelection selection, DisplayTheme theme) {
        AeroFlightDeckReadout readout = resolveAeroFlightDeckReadout(selection);
        int pad = PINNED_HUD_PAD;
        int lineH = font.lineHeight + 2;
        // The badge width is w/3 clamped to 74..90; for example, w = 240 gives 80.
        int stateW = Math.min(PINNED_HUD_BADGE_W, Math.max(74, w / 3));
        int headerY = y + pad - 1;
        g.drawString(font, "FLIGHT DECK", x + pad, headerY, applyPinnedHudOpacity(theme.text));
        drawBadgeGui(g, font, x + w - pad - stateW, headerY - 1, stateW, 14, readout.state.label, readout.state.color);
        g.drawString(font, truncateGui(font, readout.deckLine, w - pad * 2), x + pad, headerY + lineH, applyPinnedHudOpacity(theme.accent));
        // Shows a no-feeds message when boundSources is zero or negative; otherwise it shows the
        // live-to-bound count.
        g.drawString(font, truncateGui(font, readout.boundSources() <= 0 ? "No aero feeds armed" : readout.liveSources() + " of " + readout.boundSources() + " feeds live", w - pad * 2), x + pad, headerY + lineH * 2, applyPinnedHudOpacity(theme.dim));

        int footerH = PINNED_HUD_FOOTER_H;
        int footerY = y + h - pad - footerH;
        int bodyY = headerY + lineH * 3 + 5;
        // The body fills the space between the header lines and the footer, less a 6 px gap, and
        // never drops below 64 px even if that runs into the footer area.
        int bodyH = Math.max(64, footerY - 6 - bodyY);
        // The right column is a third of the inner width clamped to 110..122; w = 300 gives 288/3
        // = 96, which is raised to 110, so leftW = 300-12-6-110 = 172.
        int rightW = Math.max(110, Math.min(122, (w - pad * 2) / 3));
        int leftW = w - pad * 2 - 6 - rightW;
        int leftX = x + pad;
        int rightX = leftX + leftW + 6;
        // The body height splits into a drive row and a side stack, and each right-hand pair of
        // cards halves its row again, less a 6 px gap.
        int driveH = Math.max(48, (bodyH - 6) / 2);
        int sideStackY = bodyY + driveH + 6;
        int sideStackH = Math.max(48, bodyH - driveH - 6);
        int altitudeH = Math.max(24, (driveH - 6) / 2);
        int sideH = Math.max(24, (sideStackH - 6) / 2);

        drawAeroDriveCompactGui(g, font, leftX, bodyY, leftW, driveH, readout, theme);
        drawPinnedReadoutCardGui(g, font, rightX, bodyY, rightW, altitudeH,
            "Altitude", buildPinnedAeroAltitudeValue(readout), theme, aeroAltitudeColor(readout, theme), 1.15F);
        drawPinnedReadoutCardGui(g, font, rightX, bodyY + altitudeH + 6, rightW, altitudeH,
            buildPinnedAeroRangeLabel(readout), aeroRangeValue(readout), theme, aeroRangeColor(readout, theme), 1.15F);

        drawAeroOrientationCompactGui(g, font, leftX, sideStackY, leftW, sideStackH, readout, theme);
        drawPinnedReadoutCardGui(g, font, rightX, sideStackY, rightW, sideH,
            "Support", aeroVerticalValue(readout), theme, aeroVerticalColor(readout, theme), 1.1F);
        drawPinnedReadoutCardGui(g, font, rightX, sideStackY + sideH + 6, rightW, sideH,
            "Thrust", aeroForwardValue(readout), theme, aeroForwardColor(readout, theme), 1.1F);

        // Equal halves of the inner width after a 6 px gutter; the second card takes the
        // remainder, so an odd pixel goes to it.
        int footerSplit = (w - pad * 2 - 6) / 2;
        drawPinnedAeroEngineStripGui(g, font, x + pad, footerY, footerSplit, footerH, readout, theme);
        drawPinnedReadoutCardGui(g, font, x + pad + footerSplit + 6, footerY,
            w - pad * 2 - footerSplit - 6, footerH,
            "Guidance", buildPinnedAeroGuidanceValue(readout), theme, aeroNavColor(readout, theme), 0.95F);
    }

    /**
     * Panel with a large speed figure at 1.9x and a detail line pinned near the bottom. The speed
     * figure is dimmed when there is no velocity feed.
     */
    private static void drawAeroDriveCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Speed", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // The text is truncated before it is scaled up, so the width budget is divided by 1.9; w =
        // 172 gives (160/1.9) rounded, which is 84 px of unscaled text.
        drawScaledCenteredStringGui(g, font, truncateGui(font, aeroSpeedValue(readout), Math.max(20, Math.round((w - 12) / 1.9f))),
            x + w / 2, y + 14, 1.9f, readout.velocity() != null ? theme.text : theme.dim);
        g.drawCenteredString(font, truncateGui(font, buildPinnedAeroSpeedDetail(readout), w - 10),
            x + w / 2, y + h - font.lineHeight - 4, applyPinnedHudOpacity(theme.accent));
    }

    /**
     * Attitude panel with a pitch ladder rotated by bank, a trim bar, a plan-angle marker and a
     * fixed centre symbol. If there is no gimbal feed it shows a prompt instead; the course line
     * at the bottom is drawn in both cases.
     */
    private static void drawAeroOrientationCompactGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Attitude", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        int gridX = x + 4;
        int gridY = y + 14;
        int gridW = w - 8;
        int gridH = Math.max(22, h - 30);
        int cx = gridX + gridW / 2;
        int cy = gridY + gridH / 2;
        if (readout.gimbal == null) {
            g.drawCenteredString(font, "Attitude offline", cx, cy - font.lineHeight / 2, applyPinnedHudOpacity(theme.text));
            g.drawCenteredString(font, "Bind a gimbal feed", cx, cy + font.lineHeight + 1, applyPinnedHudOpacity(theme.dim));
        } else {
            float pitch = readout.gimbal.flightDeckPitch();
            // Pitch stays in degrees because it is scaled to pixels directly; only bank is
            // converted to radians for the trig calls.
            float bank = (float) Math.toRadians(readout.gimbal.flightDeckBank());
            float cos = (float) Math.cos(bank);
            float sin = (float) Math.sin(bank);
            // (nsin, ncos) is perpendicular to the rung direction (cos, sin), so offsets along it
            // move rungs up and down relative to the tilted horizon.
            float nsin = -sin;
            float ncos = cos;
            // Pixels per degree of pitch: gridH/38 with a floor of 0.8, so a 38 px grid gives 1 px
            // per degree.
            float scale = Math.max(0.8f, gridH / 38.0f);
            g.drawString(font, "Pitch " + aeroPitchValue(readout), gridX, gridY - 10, applyPinnedHudOpacity(theme.text));
            String rightText = "Bank " + aeroBankValue(readout);
            g.drawString(font, rightText, gridX + gridW - font.width(rightText), gridY - 10, applyPinnedHudOpacity(theme.text));
            // Pitch ladder rungs every 5 degrees, rotated by the bank angle
            for (int tick = -30; tick <= 30; tick += 5) {
                // A rung sits (pitch - tick) degrees from centre; at pitch 10 the 10-degree rung
                // passes through the centre, and with bank 0 and scale 1 the horizon rung is 10 px
                // below it.
                float distance = (pitch - tick) * scale;
                float lx = cx + nsin * distance;
                float ly = cy + ncos * distance;
                boolean major = tick % 10 == 0;
                // Total rung length is 66% of grid width for the horizon, 40% for multiples of 10
                // and 22% otherwise; each end extends half of that from the rung centre.
                float half = tick == 0 ? gridW * 0.66f : major ? gridW * 0.40f : gridW * 0.22f;
                int lineX0 = Math.round(lx - cos * half * 0.5f);
                int lineY0 = Math.round(ly - sin * half * 0.5f);
                int lineX1 = Math.round(lx + cos * half * 0.5f);
                int lineY1 = Math.round(ly + sin * half * 0.5f);
                drawLineGui(g, lineX0, lineY0, lineX1, lineY1, tick == 0 ? theme.accent : major ? theme.text : theme.dim);
            }
            // The trim cue is multiplied by the grid half-height less 8 (at least 3) and
            // subtracted, so positive cues move the bar up on screen.
            int trimY = cy - Math.round(aeroTrimCue(readout) * Math.max(3, gridH / 2 - 8));
            drawLineGui(g, cx - 11, trimY, cx + 11, trimY, aeroVerticalColor(readout, theme));
            // The plan angle is divided by 90 and clamped to [-1, 1], then scaled to the
            // half-width less 12; 45 with gridW 160 gives 0.5 × 68 = 34 px right of centre.
            int markerX = cx + Math.round(Math.max(-1.0f, Math.min(1.0f, aeroPlanAngle(readout) / 90.0f)) * Math.max(5, gridW / 2 - 12));
            drawLineGui(g, markerX, cy + 3, markerX, gridY + gridH - 4, aeroPlanColor(readout, theme));
            // The fixed centre symbol is drawn after the ladder so that it stays on top of the
            // moving rungs.
            drawLineGui(g, cx - 12, cy, cx - 4, cy, theme.text);
            drawLineGui(g, cx + 4, cy, cx + 12, cy, theme.text);
            drawLineGui(g, cx, cy - 4, cx, cy + 4, theme.text);
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, applyPinnedHudOpacity(theme.text));
        }
        g.drawCenteredString(font, truncateGui(font, buildPinnedAeroCourseValue(readout), gridW),
            x + w / 2, y + h - font.lineHeight - 4, applyPinnedHudOpacity(aeroPlanColor(readout, theme)));
    }

    private static void drawPinnedAeroEngineStripGui(GuiGraphics g, Font font, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, applyPinnedHudOpacity(darken(theme.graphBg, 0.9f)));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "Propulsion", x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // Returns early with a placeholder so that nothing below reads the null engine readout.
        if (readout.engine == null) {
            int cx = x + w / 2;
            int cy = y + h / 2;
            g.drawCenteredString(font, "No engine feed", cx, cy - font.lineHeight / 2 + 3, applyPinnedHudOpacity(theme.dim));
            return;
        }

        int fuelColor = readout.engine.state().color;
        String rpmText = truncateGui(font, MetricType.RPM.formatValue(readout.engine.generatedSpeed()), Math.max(18, w / 2 - 8));
        g.drawString(font, rpmText, x + w - 4 - font.width(rpmText), y + 3, applyPinnedHudOpacity(theme.text));

        int barX = x + 5;
        int barY = y + 14;
        int barW = Math.max(8, w - 10);
        // Infinite fuel always shows a full bar; otherwise burnPercent/100 is clamped to [0, 1],
        // so 150 shows full and a negative value shows empty.
        float burn = readout.engine.infiniteFuel() ? 1.0f : Math.max(0.0f, Math.min(1.0f, readout.engine.burnPercent() / 100.0f));
        g.fill(barX, barY, barX + barW, barY + 5, applyPinnedHudOpacity(darken(theme.bg, 0.72f)));
        // The fill is at least 1 px wide, so an empty burn still leaves a visible sliver in the
        // fuel colour.
        g.fill(barX, barY, barX + Math.max(1, Math.round(barW * burn)), barY + 5, applyPinnedHudOpacity(fuelColor));
        // One-pixel top and bottom edges are drawn over the fill so they stay visible whatever the
        // burn level.
        g.fill(barX, barY, barX + barW, barY + 1, applyPinnedHudOpacity(darken(theme.border, 0.86f)));
        g.fill(barX, barY + 5 - 1, barX + barW, barY + 5, applyPinnedHudOpacity(darken(theme.border, 0.86f)));
        // The 2 px marker is clamped inside the bar; barW 100 and burn 0.5 put it at barX + 49.
        int burnMarkerX = barX + Math.max(0, Math.min(barW - 2, Math.round((barW - 2) * burn)));
        g.fill(burnMarkerX, barY - 1, burnMarkerX + 2, barY + 5 + 1, applyPinnedHudOpacity(theme.text));

        String engineStateLine = truncateGui(font, readout.engine.state().shortLabel + " | " + aeroEngineFuelText(readout.engine, true), w - 8);
        g.drawCenteredString(font, engineStateLine, x + w / 2, y + h - font.lineHeight - 2, applyPinnedHudOpacity(fuelColor));
    }

    /**
     * The labels, live flags and colours are three parallel arrays indexed together, so adding a
     * lamp means extending all three in the same order.
     */
    private static void drawAeroSourceHealthTexture(NativeImage img, int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        // One lamp per feed category; unbound categories fall back to a grey lamp
        String[] labels = new String[]{"ENG", "VEL", "TRM", "ALT", "NAV", "OBS", "SUP"};
        boolean[] live = new boolean[]{
            readout.engine != null,
            readout.velocity != null,
            readout.gimbal != null || readout.contraption != null && readout.contraption.hasLiveForceData(),
            readout.altitude != null,
            readout.navigation != null && readout.navigation.hasTarget(),
            readout.laser != null && readout.laser.hitPresent() || readout.optical != null && readout.optical.hitPresent(),
            readout.contraption != null && readout.contraption.hasLiveForceData() || readout.liftEmitter != null
        };
        // Opaque grey 0xFF555555 stands in for any category with no usable feed.
        int[] colors = new int[]{
            readout.engine != null ? readout.engine.state().color : POWER_OFF,
            readout.velocity != null ? readout.velocity.state().color : POWER_OFF,
            readout.gimbal != null ? readout.gimbal.state().color : (readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : POWER_OFF),
            readout.altitude != null ? readout.altitude.state().color : POWER_OFF,
            readout.navigation != null ? readout.navigation.state().color : POWER_OFF,
            readout.laser != null && readout.laser.hitPresent() ? readout.laser.state().color : (readout.optical != null && readout.optical.hitPresent() ? readout.optical.state().color : POWER_OFF),
            readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : (readout.liftEmitter != null ? readout.liftEmitter.state().color : POWER_OFF)
        };
        // Slots divide the width evenly across seven lamps with an 18 px minimum; w = 520 gives 74
        // px per slot.
        int slotW = Math.max(18, w / labels.length);
        for (int i = 0; i < labels.length; i++) {
            int cx = x + i * slotW + 4;
            BrassTrackerRenderer.drawLampTexture(img, cx, y + h / 2, 4, live[i], colors[i], 0L);
            // The label starts 8 px right of the lamp position and is dimmed when that category is
            // not live.
            BitmapFont.drawString(img, labels[i], cx + 8, y + 2, live[i] ? theme.text : theme.dim, 1);
        }
    }

    /**
     * Immutable state description: label is the long form used in badges, shortLabel the compact
     * form used in cards and strip headers, and color is an ARGB value passed straight to the
     * drawing calls.
     */
    private static final class StateInfo {
        final String label;
        final String shortLabel;
        final int color;

        StateInfo(String label, String shortLabel, int color) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.color = color;
        }
    }

    /**
     * Draws seven status lamps in a row, each with a label; a lamp is lit when its feed is present
     * and takes its color from the same readout that lit it, otherwise grey 0xFF555555.
     */
    private static void drawAeroSourceHealthGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        // labels, present and colors are parallel arrays read by the same index, so a new lamp
        // needs an entry at the same position in all three.
        String[] labels = new String[]{"ENG", "VEL", "TRM", "ALT", "NAV", "OBS", "SUP"};
        // Because && binds tighter than ||, each entry is an OR of AND groups: TRM lights for a
        // gimbal or a contraption with live force data, NAV needs a target and not just a
        // navigation readout, OBS lights on a laser or an optical hit, and SUP lights for live
        // contraption force data or a lift emitter.
        boolean[] present = new boolean[]{
                readout.engine != null,
                readout.velocity != null,
                readout.gimbal != null || readout.contraption != null && readout.contraption.hasLiveForceData(),
                readout.altitude != null,
                readout.navigation != null && readout.navigation.hasTarget(),
                readout.laser != null && readout.laser.hitPresent() || readout.optical != null && readout.optical.hitPresent(),
                readout.contraption != null && readout.contraption.hasLiveForceData() || readout.liftEmitter != null
        };
        // Colors follow the same priority as present: gimbal before contraption, laser before
        // optical, and contraption before lift emitter.
        int[] colors = new int[]{
                readout.engine != null ? readout.engine.state().color : POWER_OFF,
                readout.velocity != null ? readout.velocity.state().color : POWER_OFF,
                readout.gimbal != null ? readout.gimbal.state().color : (readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : POWER_OFF),
                readout.altitude != null ? readout.altitude.state().color : POWER_OFF,
                readout.navigation != null ? readout.navigation.state().color : POWER_OFF,
                readout.laser != null && readout.laser.hitPresent() ? readout.laser.state().color : (readout.optical != null && readout.optical.hitPresent() ? readout.optical.state().color : POWER_OFF),
                readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.state().color : (readout.liftEmitter != null ? readout.liftEmitter.state().color : POWER_OFF)
        };
        // Each slot is at least 22 px wide, so narrow panels spill past x + w; for example w = 140
        // gives 20, which is raised to 22, for a 154 px row.
        int slotWidth = Math.max(22, w / labels.length);
        for (int index = 0; index < labels.length; index++) {
            int lampX = x + index * slotWidth + 6;
            BrassTrackerRenderer.drawLampGui(graphics, lampX, y + h / 2, 4, present[index], colors[index], 0L);
            // The label is dimmed when its feed is absent, so lamp and text agree.
            graphics.drawString(font, labels[index], lampX + 8, y + 1, present[index] ? theme.text : theme.dim);
        }
    }

    /**
     * Texture form of the drive section: a large speed value, a detail line, engine fuel text in
     * the header's right corner, and a speed sparkline in the lower half when velocity has a trend
     * channel.
     */
    private static void drawAeroDriveSectionTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "DRIVE / SPEED");
        String speedText = aeroSpeedValue(readout);
        int speedColor = aeroSpeedColor(readout, theme);
        // Wide sections use double-size glyphs; the width / (6 * scale) divisor below counts 6 px
        // per glyph per scale unit, so w = 128 at scale 2 allows 10 characters, with a floor of 5.
        int scale = w >= 128 ? 2 : 1;
        BitmapFont.drawCentered(image, truncate(speedText, Math.max(5, w / (6 * scale))), x, contentTop + 2, w, speedColor, scale);
        BitmapFont.drawCentered(image, truncate(aeroDriveDetail(readout), Math.max(10, (w - 8) / 6)), x,
                contentTop + BitmapFont.textHeight(scale) + 5, w, theme.dim, 1);
        // Fuel text is capped at w / 8 characters, with a minimum of 6, and takes the engine's
        // state color; without an engine a dim placeholder is shown instead.
        BitmapFont.drawRight(image, truncate(readout.engine != null ? aeroEngineFuelText(readout.engine, true) : "No engine feed", Math.max(6, w / 8)),
                x + w - 4, y + 3, readout.engine != null ? readout.engine.state().color : theme.dim, 1);
        if (readout.velocity != null && readout.velocity.trendChannel() != null) {
            int trendX = x + 4;
            // The sparkline starts at whichever is lower, a row clear of the detail line or the
            // section midpoint; its height has a floor of 6 even when that runs past the section
            // bottom.
            int trendTop = Math.max(contentTop + BitmapFont.textHeight(scale) + 16, y + h / 2);
            drawSparklineTextureOnly(image, trendX, trendTop, w - 8, Math.max(6, y + h - trendTop - 4),
                    readout.velocity.trendChannel().getStore(), speedColor, theme.grid);
        }
    }

    /**
     * GUI twin of the drive section; it measures text in pixels with truncateGui instead of
     * counting characters.
     */
    private static void drawAeroDriveSectionGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "DRIVE / SPEED");
        String speedText = aeroSpeedValue(readout);
        int speedColor = aeroSpeedColor(readout, theme);
        graphics.drawCenteredString(font, truncateGui(font, speedText, w - 8), x + w / 2, contentTop + 4, speedColor);
        graphics.drawCenteredString(font,
                truncateGui(font, aeroDriveDetail(readout), w - 8),
                x + w / 2, contentTop + font.lineHeight + 5, theme.dim);
        String fuelText = readout.engine != null ? aeroEngineFuelText(readout.engine, true) : "No engine feed";
        // The truncated string is measured a second time so that its right edge lands exactly at x
        // + w - 4.
        graphics.drawString(font, truncateGui(font, fuelText, w - 10),
                x + w - 4 - font.width(truncateGui(font, fuelText, w - 10)), y + 3,
                readout.engine != null ? readout.engine.state().color : theme.dim);
        if (readout.velocity != null && readout.velocity.trendChannel() != null) {
            int trendX = x + 4;
            // Here the trend starts two font lines below contentTop (plus 2 px) or at the
            // midpoint, whichever is lower, with an 8 px minimum height.
            int trendTop = Math.max(contentTop + font.lineHeight * 2 + 2, y + h / 2);
            drawSparklineGuiOnly(graphics, trendX, trendTop, w - 8, Math.max(8, y + h - trendTop - 4),
                    readout.velocity.trendChannel().getStore(), speedColor, theme.grid);
        }
    }

    /**
     * Draws a titled section with a centered value and, below it, a centered bar driven by
     * fraction and secondFraction in the given color.
     */
    private static void drawAeroMarginSectionTexture(NativeImage image, int x, int y, int w, int h,
            String title, String value, String note, float fraction, float secondFraction, DisplayTheme theme, int color) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, title);
        // A null or empty note draws nothing in the header; the note is not truncated, so a long
        // one can run into the title.
        if (note != null && !note.isEmpty()) {
            BitmapFont.drawRight(image, note, x + w - 4, y + 3, theme.dim, 1);
        }
        BitmapFont.drawCentered(image, truncate(value, Math.max(5, w / 6)), x, contentTop + 1, w, color, 1);
        // The bar starts 12 px under contentTop, enough to clear one scale-1 text line; its height
        // reaches to 4 px above the section bottom, with a floor of 6.
        int barTop = contentTop + 12;
        drawCenteredBarTexture(image, x + 4, barTop, w - 8, Math.max(6, y + h - barTop - 4),
                fraction, secondFraction, theme, color);
    }

    private static void drawAeroMarginSectionGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, String title, String value, String note, float fraction,
            float secondFraction, DisplayTheme theme, int color) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, title);
        if (note != null && !note.isEmpty()) {
            graphics.drawString(font, note, x + w - 4 - font.width(note), y + 3, theme.dim);
        }
        graphics.drawCenteredString(font, truncateGui(font, value, w - 8), x + w / 2, contentTop + 1, color);
        // In the GUI the bar starts one font line plus 1 px below contentTop, so it tracks the
        // real font height.
        int barTop = contentTop + font.lineHeight + 1;
        drawCenteredBarGui(graphics, x + 4, barTop, w - 8, Math.max(8, y + h - barTop - 4),
                fraction, secondFraction, theme, color);
    }

    /**
     * Splits the section into HELM and NAV cards side by side with a 4 px gap; HELM gets half of
     * what remains after the gap (at least 24) and NAV the rest. For example, w = 100 gives
     * innerWidth 92, helm 44 and nav 44.
     */
    private static void drawAeroBridgeOrdersTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "BRIDGE ORDERS");
        int innerX = x + 4;
        int innerTop = contentTop + 2;
        int innerWidth = w - 8;
        int cardHeight = Math.max(10, y + h - innerTop - 4);
        // Because HELM has a 24 px floor, NAV's remainder can shrink toward zero or below on very
        // narrow sections.
        int helmWidth = Math.max(24, (innerWidth - 4) / 2);
        drawMetricCardTexture(image, innerX, innerTop, helmWidth, cardHeight, "HELM",
                aeroHelmValue(readout), theme, aeroHelmColor(readout, theme));
        drawMetricCardTexture(image, innerX + helmWidth + 4, innerTop, innerWidth - helmWidth - 4, cardHeight, "NAV",
                aeroNavValue(readout), theme, aeroNavColor(readout, theme));
    }

    private static void drawAeroBridgeOrdersGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "BRIDGE ORDERS");
        int innerX = x + 4;
        int innerTop = contentTop + 2;
        int innerWidth = w - 8;
        int cardHeight = Math.max(12, y + h - innerTop - 4);
        // The GUI uses a 6 px gap and a 30 px floor; w = 100 gives innerWidth 92, helm 43 and nav
        // 92 - 43 - 6 = 43.
        int helmWidth = Math.max(30, (innerWidth - 6) / 2);
        drawMetricCardGui(graphics, font, innerX, innerTop, helmWidth, cardHeight, "HELM",
                aeroHelmValue(readout), theme, aeroHelmColor(readout, theme));
        drawMetricCardGui(graphics, font, innerX + helmWidth + 6, innerTop, innerWidth - helmWidth - 6, cardHeight, "NAV",
                aeroNavValue(readout), theme, aeroNavColor(readout, theme));
    }

    /**
     * Texture propulsion strip; with no engine readout it centers a placeholder and returns before
     * any engine field is read.
     */
    private static void drawAeroEngineStripTexture(NativeImage image, int x, int y, int w, int h,
            SourceSelection selection, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "PROPULSION");
        if (readout.engine == null) {
            BitmapFont.drawCentered(image, "No engine feed", x, y + h / 2 - 4, w, theme.dim, 1);
            return;
        }
        int innerX = x + 4;
        int barTop = contentTop + 1;
        int barWidth = w - 8;
        // The burn bar takes a third of the section height, at least 8 px, and the fuel text sits
        // 2 px under it.
        int barHeight = Math.max(8, h / 3);
        // burnPercent is divided by 100 to give the fill fraction; BlockPos.ZERO and tick 0 are
        // passed instead of a panel position and game tick, and the band values match the GUI twin
        // so both look the same.
        BrassTrackerRenderer.drawHorizontalTexture(image, innerX, barTop, barWidth, barHeight, BlockPos.ZERO, trackerSlot(selection, 0),
                readout.engine.burnPercent() / 100f, 0.0f, 0.4f, SAFE_ORANGE, 0.4f, ALERT_AMBER, 0.85f, DANGER_RED,
                readout.engine.state().color, readout.engine.superheated(), 0L);
        BitmapFont.drawString(image, readout.engine.state().shortLabel, x + 4, y + 3, readout.engine.state().color, 1);
        BitmapFont.drawRight(image, MetricType.RPM.formatValue(readout.engine.generatedSpeed()), x + w - 4, y + 3, theme.text, 1);
        BitmapFont.drawCentered(image, aeroEngineFuelText(readout.engine, false), x, barTop + barHeight + 2, w, theme.accent, 1);
    }

    /**
     * GUI twin of the propulsion strip; note that its parameter order is readout then selection,
     * the reverse of the texture version.
     */
    private static void drawAeroEngineStripGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, SourceSelection selection, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "PROPULSION");
        if (readout.engine == null) {
            graphics.drawCenteredString(font, "No engine feed", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.dim);
            return;
        }
        int innerX = x + 4;
        int barTop = contentTop + 2;
        int barWidth = w - 8;
        int barHeight = Math.max(10, h / 3);
        BrassTrackerRenderer.drawHorizontalGui(graphics, innerX, barTop, barWidth, barHeight, BlockPos.ZERO, trackerSlot(selection, 0),
                readout.engine.burnPercent() / 100f, 0.0f, 0.4f, SAFE_ORANGE, 0.4f, ALERT_AMBER, 0.85f, DANGER_RED,
                readout.engine.state().color, readout.engine.superheated(), 0L);
        // State short label on the left and generated RPM right-aligned at the same y + 3 row,
        // where the texture version draws the same pair.
        graphics.drawString(font, readout.engine.state().shortLabel, x + 4, y + 3, readout.engine.state().color);
        String speedText = MetricType.RPM.formatValue(readout.engine.generatedSpeed());
        graphics.drawString(font, speedText, x + w - 4 - font.width(speedText), y + 3, theme.text);
        graphics.drawCenteredString(font, aeroEngineFuelText(readout.engine, false), x + w / 2, barTop + barHeight + 3, theme.accent);
    }

    /**
     * Draws MASS and SUPPORT cards side by side, each about half the section height, with the
     * footer text centered 10 px above the bottom edge.
     */
    private static void drawAeroShipStatusTexture(NativeImage image, int x, int y, int w, int h,
            AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionTexture(image, x, y, w, h, theme, "SHIP STATUS");
        int innerX = x + 4;
        int innerWidth = w - 8;
        int cardHeight = Math.max(12, h / 2 - 2);
        int massWidth = Math.max(24, (innerWidth - 4) / 2);
        drawMetricCardTexture(image, innerX, contentTop + 1, massWidth, cardHeight, "MASS", aeroMassValue(readout), theme, aeroMassColor(readout, theme));
        drawMetricCardTexture(image, innerX + massWidth + 4, contentTop + 1, innerWidth - massWidth - 4, cardHeight, "SUPPORT",
                aeroLiftValue(readout), theme, aeroLiftColor(readout, theme));
        // The footer is cut to (w - 8) / 6 characters, at least 10, matching the 6 px glyph width
        // used elsewhere.
        BitmapFont.drawCentered(image, truncate(readout.footerText, Math.max(10, (w - 8) / 6)), x, y + h - 10, w, theme.dim, 1);
    }

    /**
     * GUI twin of ship status with a 6 px card gap, larger minimum sizes, and the footer placed
     * one font line above the bottom.
     */
    private static void drawAeroShipStatusGui(GuiGraphics graphics, net.minecraft.client.gui.Font font,
            int x, int y, int w, int h, AeroFlightDeckReadout readout, DisplayTheme theme) {
        int contentTop = drawSectionGui(graphics, font, x, y, w, h, theme, "SHIP STATUS");
        int innerX = x + 4;
        int innerWidth = w - 8;
        int cardHeight = Math.max(16, h / 2 - 2);
        int massWidth = Math.max(28, (innerWidth - 6) / 2);
        drawMetricCardGui(graphics, font, innerX, contentTop + 1, massWidth, cardHeight, "MASS", aeroMassValue(readout), theme, aeroMassColor(readout, theme));
        drawMetricCardGui(graphics, font, innerX + massWidth + 6, contentTop + 1, innerWidth - massWidth - 6, cardHeight, "SUPPORT",
                aeroLiftValue(readout), theme, aeroLiftColor(readout, theme));
        graphics.drawCenteredString(font, truncateGui(font, readout.footerText, w - 8), x + w / 2, y + h - font.lineHeight - 2, theme.dim);
    }

    /**
     * Builds the full kinetic-load page: a title row, the source label and a state badge, a load
     * bar, three metric cards, a lower area passed to renderStressLowerTexture, and a warn border
     * when overstressed.
     */
    private static void renderStressometerTexture(NativeImage image, StatsDisplayPanelBE panel, SourceSelection selection, DisplayTheme theme, long tick) {
        // Each channel is looked up on the selection by a key and a label.
        StatsDisplayPanelBE.DataChannel stressPctChannel = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSuChannel = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacitySuChannel = findMetric(selection, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel remainingSuChannel = findMetric(selection, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressedChannel = findMetric(selection, "overstressed", "Overstressed");

        // The page needs either the percentage channel or both the stress and capacity channels to
        // compute a load; otherwise it shows a waiting message and stops.
        if (stressPctChannel == null && (stressSuChannel == null || capacitySuChannel == null)) {
            renderUnsupportedTexture(image, theme, "Waiting for stress data");
            return;
        }

        float stressSu = valueOr(stressSuChannel, 0.0f);
        // Capacity is clamped to at least 1 so the division below can never divide by zero; when
        // only the percentage channel exists, the fallback is the stress itself, which leaves zero
        // headroom.
        float capacitySu = Math.max(1.0f, valueOr(capacitySuChannel, Math.max(stressSu, 1.0f)));
        // Without a percentage channel the load is derived; for example, 300 SU of stress on 1200
        // SU of capacity gives 25% and a headroom of 900.
        float loadPercent = stressPctChannel != null ? valueOr(stressPctChannel, 0.0f) : stressSu / capacitySu * 100.0f;
        float headroomSu = remainingSuChannel != null ? valueOr(remainingSuChannel, Math.max(0.0f, capacitySu - stressSu)) : Math.max(0.0f, capacitySu - stressSu);
        float rpm = valueOr(rpmChannel, 0.0f);
        // The overstressed channel is treated as a flag: any value above 0.5 counts as true.
        boolean overstressed = valueOr(overstressedChannel, 0.0f) > 0.5f;
        StateInfo stressState = describeStressState(loadPercent, overstressed);

        int width = image.getWidth();
        int height = image.getHeight();
        // The margin scales with width and has a floor of 8; width 256 gives 9.
        int margin = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "KINETIC LOAD", margin, margin, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - margin, margin, theme.dim, 1);
        // The source label is cut to the number of glyphs that fit between the margins at the
        // title scale, at least 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - margin * 2) / (6 * Math.max(1, titleScale)))), margin, margin + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 86, margin + BitmapFont.textHeight(titleScale) + 1, 86, 12, stressState.label, stressState.color);

        // The 18 px offset leaves room for the stress/capacity line drawn 11 px above the bar.
        int barTop = margin + BitmapFont.textHeight(titleScale) + 18;
        int barHeight = Math.max(18, height / 10);
        int barLeft = margin;
        int barWidth = width - margin * 2;
        int stateColor = stressState.color;
        int slot = trackerSlot(selection, 0);
        // Unlike the aero strip, this bar gets the panel's real position and the live tick.
        BrassTrackerRenderer.drawHorizontalTexture(image, barLeft, barTop, barWidth, barHeight, panel.getBlockPos(), slot,
                loadPercent / 100f, 0.0f, 0.6f, SAFE_ORANGE, 0.6f, ALERT_AMBER, 0.85f, DANGER_RED,
                stateColor, overstressed, tick);
        BitmapFont.drawCentered(image, formatCompact(stressSu) + " / " + formatCompact(capacitySu) + " SU", barLeft, barTop - 11, barWidth, theme.text, 1);
        BitmapFont.drawCentered(image, String.format("%.1f%% LOAD", loadPercent), barLeft, barTop + barHeight + 3, barWidth, theme.accent, 1);

        int cardTop = barTop + barHeight + 18;
        // Three equal cards share the width after two 6 px gaps; width 256 with margin 9 gives
        // (256 - 18 - 12) / 3 = 75.
        int cardWidth = (width - margin * 2 - 12) / 3;
        int cardHeight = Math.max(22, height / 8);
        drawMetricCardTexture(image, barLeft, cardTop, cardWidth, cardHeight, "RPM", formatCompact(rpm), theme, theme.accent);
        drawMetricCardTexture(image, barLeft + cardWidth + 6, cardTop, cardWidth, cardHeight, "HEADROOM", formatCompact(headroomSu), theme, SAFE_ORANGE);
        drawMetricCardTexture(image, barLeft + (cardWidth + 6) * 2, cardTop, cardWidth, cardHeight, "STATE", stressState.shortLabel, theme, stressState.color);

        int lowerTop = cardTop + cardHeight + 10;
        // The lower area is at least 36 px tall and receives null history when there is no stress
        // channel.
        renderStressLowerTexture(image, barLeft, lowerTop, barWidth, Math.max(36, height - lowerTop - margin - 4), theme,
                panel.getLatestEfficiencyScore(), stressSuChannel != null ? stressSuChannel.getStore() : null, capacitySu, stateColor);
        // The warn border is drawn last so that it sits on top of everything else on the page.
        if (overstressed) {
            TextureGraphRenderer.drawBorder(image, 1, 1, width - 2, height - 2, 2, theme.warn);
        }
    }

    /**
     * The sign of rate carries the direction: positive means charging, negative means draining and
     * zero means neither. fillPct is on a 0–100 scale, and enduranceTicks is a count of game
     * ticks.
     */
    private record CapacitorBankReadout(float stored, float capacity, float fillPct, int rate, int blocks,
            int layers, int enduranceTicks) {
        boolean charging() {
            return this.rate > 0;
        }

        boolean draining() {
            return this.rate < 0;
        }

        /**
         * Checks run in priority order, so an empty bank reads DEPLETED whatever its rate. Because
         * the threshold is 99.5, a bank at 99.6% already shows FULL.
         */
        String stateLabel() {
            if (this.stored <= 0.0f) {
                return "DEPLETED";
            }
            if (this.fillPct >= 99.5f) {
                return "FULL";
            }
            return this.charging() ? "CHARGING" : (this.draining() ? "DISCHARGING" : "HOLDING");
        }

        /**
         * The colour follows the same precedence as stateLabel, except that a full bank still
         * takes the charging or draining colour when its rate is non-zero.
         */
        int stateColor(DisplayTheme theme) {
            if (this.stored <= 0.0f) {
                return 0xFFE04A4A;
            }
            if (this.charging()) {
                return 0xFF40D080;
            }
            if (this.draining()) {
                return 0xFFE0A030;
            }
            return theme.accent;
        }

        /**
         * Bands are red below 20%, amber below 50% and green from 50% up. For example, 35.0 falls
         * in the amber band.
         */
        int chargeColor() {
            if (this.fillPct < 20.0f) {
                return 0xFFFF4A4A;
            }
            if (this.fillPct < 50.0f) {
                return 0xFFFFBA3C;
            }
            return 0xFF58DC7A;
        }
    }

    /**
     * Percent fields run 0 to 100 and are divided by 100 before reaching the tracker; the amount
     * fields are in amountType units and are formatted through formatMetricValue. trendChannel's
     * store feeds the fill sparkline, and powered drives the lamp, the output text and the border.
     */
    private record StockpileReadout(
        StatsDisplayPanelBE.DataChannel trendChannel,
        float fillPercent,
        float currentAmount,
        float capacityAmount,
        float lowerAmount,
        float upperAmount,
        float lowerPercent,
        float upperPercent,
        boolean powered,
        MetricType amountType,
        StateInfo state) {
    }

    /**
     * A null readout means no stock data yet, so a waiting message replaces the whole panel.
     */
    private static void renderStockpileTexture(NativeImage image, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StockpileReadout readout = resolveStockpileReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for stock data");
            return;
        }
        float fill = readout.fillPercent();
        boolean powered = readout.powered();
        StateInfo state = readout.state();
        int w = image.getWidth();
        int h = image.getHeight();
        // Padding is width/28 with an 8 px floor: a 560 px image gives 20, a 180 px image gives 8
        // because 180/28 is only 6.
        int pad = Math.max(8, w / 28);
        // Header text doubles in size once the image is at least 360 px wide.
        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "THRESHOLD CONTROL", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        // Title length is estimated at 6 px per glyph times the scale, with a 12 character floor;
        // w 560, pad 20, scale 2 gives 520 / 12 = 43 characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        // The badge is right-aligned at the padding and set 1 px above the subtitle row so it
        // lines up beside the truncated label.
        drawBadgeTexture(image, w - pad - 86, pad + BitmapFont.textHeight(textScale) + 1, 86, 12, state.label, state.color);

        // The lamp sits at the right edge below the header; its OUTPUT text is right-aligned 10 px
        // to the left of the lamp's x so the two never overlap.
        int lampX = w - pad - 10;
        int lampY = pad + BitmapFont.textHeight(textScale) + 23;
        BrassTrackerRenderer.drawLampTexture(image, lampX, lampY, 5, powered, POWER_ON, tick);
        BitmapFont.drawRight(image, powered ? "OUTPUT ON" : "OUTPUT OFF", lampX - 10, lampY - 3, powered ? POWER_ON : theme.dim, 1);

        // The tracker starts 28 px below the header row and is at least 18 px tall, otherwise a
        // tenth of the image height.
        int trackerY = pad + BitmapFont.textHeight(textScale) + 28;
        int trackerHeight = Math.max(18, h / 10);
        int trackerX = pad;
        int trackerW = w - pad * 2;
        // The tracker takes fractions, so every percent is divided by 100; the lower and upper
        // thresholds appear twice in the argument list, first as a pair and then each paired with
        // its own marker colour. The frame takes the accent colour while powered and the state
        // colour otherwise.
        BrassTrackerRenderer.drawHorizontalTexture(
            image, trackerX, trackerY, trackerW, trackerHeight, be.getBlockPos(), trackerSlot(selection, 0),
            fill / 100.0f, readout.lowerPercent() / 100.0f, readout.upperPercent() / 100.0f, darken(POWER_ON, 0.8f),
            readout.lowerPercent() / 100.0f, 0xFF00CCFF, readout.upperPercent() / 100.0f, ALERT_AMBER,
            powered ? theme.accent : state.color, powered, tick);
        BitmapFont.drawCentered(image, String.format("%.1f%% FILL", fill), trackerX, trackerY - 11, trackerW, theme.text, 1);
        BitmapFont.drawCentered(image, formatMetricValue(readout.amountType(), readout.currentAmount()) + " / "
            + formatMetricValue(readout.amountType(), readout.capacityAmount()), trackerX, trackerY + trackerHeight + 3, trackerW, theme.dim, 1);

        // Three equal cards share the width left after padding and two gaps: w 560, pad 20 gives
        // (520 - 12) / 3 = 169 px each.
        int cardY = trackerY + trackerHeight + 18;
        int cardGap = 6;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(22, h / 8);
        drawMetricCardTexture(image, pad, cardY, cardW, cardH, "AMOUNT", formatMetricValue(readout.amountType(), readout.currentAmount()), theme, theme.accent);
        drawMetricCardTexture(image, pad + cardW + cardGap, cardY, cardW, cardH, "LOWER", formatMetricValue(readout.amountType(), readout.lowerAmount()), theme, 0xFF00CCFF);
        drawMetricCardTexture(image, pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "UPPER", formatMetricValue(readout.amountType(), readout.upperAmount()), theme, ALERT_AMBER);

        int graphY = cardY + cardH + 10;
        // The sparkline takes whatever height remains above the bottom padding, never less than 16
        // px.
        int graphH = Math.max(16, h - graphY - pad - 4);
        drawSparklineTexture(image, pad, graphY, trackerW, graphH, readout.trendChannel().getStore(), theme, state.color, "Fill trend");

        // Drawn last so it lies over all other content; the texture border is steady while
        // powered, whereas the GUI version blinks.
        if (powered) TextureGraphRenderer.drawBorder(image, 1, 1, w - 2, h - 2, 2, theme.accent);
    }

    /**
     * Same header layout as the stockpile texture, but with a wider 92 px badge and a battery
     * chart in place of the tracker.
     */
    private static void renderAccumulatorTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        AccumulatorReadout readout = resolveAccumulatorReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for accumulator data");
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int pad = Math.max(8, w / 28);
        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "MODULAR ACCUMULATOR", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / (6 * Math.max(1, textScale)))), pad, pad + BitmapFont.textHeight(textScale) + 3, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 92, pad + BitmapFont.textHeight(textScale) + 1, 92, 12, readout.state().label, readout.state().color);

        int chartX = pad;
        int chartY = pad + BitmapFont.textHeight(textScale) + 22;
        int chartW = w - pad * 2;
        // Chart height is a quarter of the image clamped to 24..42 px; h 120 gives 30, h 240 gives
        // 42.
        int chartH = Math.max(24, Math.min(42, h / 4));
        drawAccumulatorBatteryTexture(image, chartX, chartY, chartW, chartH, readout, theme, tick);
        BitmapFont.drawCentered(image, String.format("%.1f%% CHARGE", readout.fillPercent()), chartX, chartY - 11, chartW, theme.text, 1);
        BitmapFont.drawCentered(image, formatEnergy(readout.stored()) + " / " + formatEnergy(readout.capacity()), chartX, chartY + chartH + 3, chartW, theme.dim, 1);

        int flowY = chartY + chartH + 18;
        // The flow diagram fills the rest of the image with a 42 px floor.
        drawAccumulatorFlowDiagramTexture(image, pad, flowY, w - pad * 2, Math.max(42, h - flowY - pad), readout, theme, tick);
    }

    /**
     * Stress panel needs either a stress percent channel or both stress SU and capacity; with
     * neither it shows the waiting message.
     */
    private static void renderStressometerGui(GuiGraphics g, Font font, int left, int top, int w, int h, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StatsDisplayPanelBE.DataChannel stressPctChannel = findMetric(selection, "stress_pct", "Stress %");
        StatsDisplayPanelBE.DataChannel stressSuChannel = findMetric(selection, "stress_su", "Current Stress (SU)");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "capacity_su", "Capacity (SU)");
        StatsDisplayPanelBE.DataChannel remainingChannel = findMetric(selection, "remaining_su", "Remaining (SU)");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        StatsDisplayPanelBE.DataChannel overstressedChannel = findMetric(selection, "overstressed", "Overstressed");
        if (stressPctChannel == null && (stressSuChannel == null || capacityChannel == null)) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for stress data");
            return;
        }

        float stressSu = valueOr(stressSuChannel, 0.0f);
        // Capacity never drops below 1 so the derived percent cannot divide by zero. Without a
        // capacity channel the stress percent channel must exist, and capacity falls back to the
        // current stress, which makes headroom 0.
        float capacity = Math.max(1.0f, valueOr(capacityChannel, Math.max(stressSu, 1.0f)));
        // Worked case without a percent channel: 300 SU on 1200 capacity gives 25% load and, with
        // no remaining channel, 900 SU headroom.
        float stressPct = stressPctChannel != null ? valueOr(stressPctChannel, 0.0f) : stressSu / capacity * 100.0f;
        float remaining = remainingChannel != null ? valueOr(remainingChannel, Math.max(0.0f, capacity - stressSu)) : Math.max(0.0f, capacity - stressSu);
        float rpm = valueOr(rpmChannel, 0.0f);
        // The overstressed channel is read as a flag: anything above 0.5 counts as true, and a
        // missing channel reads as false.
        boolean overstressed = valueOr(overstressedChannel, 0.0f) > 0.5f;
        StateInfo state = describeStressState(stressPct, overstressed);

        int pad = Math.max(10, w / 28);
        g.drawString(font, "KINETIC LOAD", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 120), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, state.label, state.color);

        int gaugeX = left + pad;
        int gaugeY = top + pad + 28;
        int gaugeW = w - pad * 2;
        int gaugeH = Math.max(28, h / 8);
        // The zone boundaries at 60% and 85% are fixed here, not read from the source; overstress
        // is passed so the tracker can react to it.
        BrassTrackerRenderer.drawHorizontalGui(g, gaugeX, gaugeY, gaugeW, gaugeH, be.getBlockPos(), trackerSlot(selection, 0),
            stressPct / 100.0f, 0.0f, 0.60f, SAFE_ORANGE, 0.60f, ALERT_AMBER, 0.85f, DANGER_RED,
            state.color, overstressed, tick);

        g.drawCenteredString(font, formatCompact(stressSu) + " / " + formatCompact(capacity) + " SU", left + w / 2, gaugeY - 12, theme.text);
        g.drawCenteredString(font, String.format("%.1f%% LOAD", stressPct), left + w / 2, gaugeY + gaugeH + 4, theme.accent);

        int cardGap = 8;
        int cardY = gaugeY + gaugeH + 18;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(30, h / 8);
        drawMetricCardGui(g, font, left + pad, cardY, cardW, cardH, "RPM", formatCompact(rpm), theme, theme.accent);
        drawMetricCardGui(g, font, left + pad + cardW + cardGap, cardY, cardW, cardH, "HEADROOM", formatCompact(remaining), theme, SAFE_ORANGE);
        drawMetricCardGui(g, font, left + pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "STATE", state.shortLabel, theme, state.color);

        int footerY = cardY + cardH + 12;
        // The footer takes the remaining height but keeps at least 54 px.
        int footerH = Math.max(54, top + h - footerY - pad);
        // The history store is null when there is no stress SU channel; capacity is passed along
        // with the efficiency score from the block entity.
        renderStressLowerGui(g, font, left + pad, footerY, gaugeW, footerH, theme, be.getLatestEfficiencyScore(),
            stressSuChannel != null ? stressSuChannel.getStore() : null, capacity, state.color);

        // tick / 4 % 2 toggles every four ticks, so while overstressed the warning border shows on
        // ticks 0-3, hides on 4-7, and so on.
        if (overstressed && tick / 4L % 2L == 0L) borderGui(g, left + 1, top + 1, w - 2, h - 2, theme.warn);
    }

    /**
     * GUI twin of renderStockpileTexture with larger minimum sizes; 150 px of the title width is
     * reserved for the badge and the OUTPUT label.
     */
    private static void renderStockpileGui(GuiGraphics g, Font font, int left, int top, int w, int h, StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        StockpileReadout readout = resolveStockpileReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for stock data");
            return;
        }
        float fill = readout.fillPercent();
        boolean powered = readout.powered();
        StateInfo state = readout.state();
        int pad = Math.max(10, w / 28);
        g.drawString(font, "THRESHOLD CONTROL", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 150), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, state.label, state.color);

        int lampX = left + w - pad - 18;
        int lampY = top + pad + 24;
        BrassTrackerRenderer.drawLampGui(g, lampX, lampY, 7, powered, POWER_ON, tick);
        g.drawString(font, powered ? "OUTPUT ON" : "OUTPUT OFF", left + w - pad - 98, top + pad + 19, powered ? POWER_ON : theme.dim);

        int trackerY = top + pad + 34;
        int trackerH = Math.max(28, h / 8);
        int trackerX = left + pad;
        int trackerW = w - pad * 2;
        BrassTrackerRenderer.drawHorizontalGui(
            g, trackerX, trackerY, trackerW, trackerH, be.getBlockPos(), trackerSlot(selection, 0),
            fill / 100.0f, readout.lowerPercent() / 100.0f, readout.upperPercent() / 100.0f, darken(POWER_ON, 0.8f),
            readout.lowerPercent() / 100.0f, 0xFF00CCFF, readout.upperPercent() / 100.0f, ALERT_AMBER,
            powered ? theme.accent : state.color, powered, tick);

        g.drawCenteredString(font, String.format("%.1f%% FILL", fill), left + w / 2, trackerY - 12, theme.text);
        g.drawCenteredString(font, formatMetricValue(readout.amountType(), readout.currentAmount()) + " / "
            + formatMetricValue(readout.amountType(), readout.capacityAmount()), left + w / 2, trackerY + trackerH + 4, theme.dim);

        int cardGap = 8;
        int cardY = trackerY + trackerH + 18;
        int cardW = (w - pad * 2 - cardGap * 2) / 3;
        int cardH = Math.max(30, h / 8);
        drawMetricCardGui(g, font, left + pad, cardY, cardW, cardH, "AMOUNT", formatMetricValue(readout.amountType(), readout.currentAmount()), theme, theme.accent);
        drawMetricCardGui(g, font, left + pad + cardW + cardGap, cardY, cardW, cardH, "LOWER", formatMetricValue(readout.amountType(), readout.lowerAmount()), theme, 0xFF00CCFF);
        drawMetricCardGui(g, font, left + pad + (cardW + cardGap) * 2, cardY, cardW, cardH, "UPPER", formatMetricValue(readout.amountType(), readout.upperAmount()), theme, ALERT_AMBER);
        int graphY = cardY + cardH + 12;
        int graphH = Math.max(24, top + h - graphY - pad);
        drawSparklineGui(g, left + pad, graphY, trackerW, graphH, readout.trendChannel().getStore(), font, theme, state.color, "Fill trend");

        // Unlike the texture, the powered border blinks on the same four-tick rhythm as the stress
        // warning.
        if (powered && tick / 4L % 2L == 0L) borderGui(g, left + 1, top + 1, w - 2, h - 2, theme.accent);
    }

    /**
     * GUI twin of renderAccumulatorTexture; its chart is clamped to 34..54 px and the flow diagram
     * to at least 66 px.
     */
    private static void renderAccumulatorGui(GuiGraphics g, Font font, int left, int top, int w, int h, SourceSelection selection, DisplayTheme theme, long tick) {
        AccumulatorReadout readout = resolveAccumulatorReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(g, font, left, top, w, h, theme, "Waiting for accumulator data");
            return;
        }
        int pad = Math.max(10, w / 28);
        g.drawString(font, "MODULAR ACCUMULATOR", left + pad, top + pad - 2, theme.text);
        g.drawString(font, truncateGui(font, selection.label, w - pad * 2 - 122), left + pad, top + pad + 10, theme.dim);
        drawBadgeGui(g, font, left + w - pad - 108, top + pad - 2, 108, 16, readout.state().label, readout.state().color);

        int chartX = left + pad;
        int chartY = top + pad + 34;
        int chartW = w - pad * 2;
        int chartH = Math.max(34, Math.min(54, h / 4));
        drawAccumulatorBatteryGui(g, font, chartX, chartY, chartW, chartH, readout, theme, tick);
        g.drawCenteredString(font, String.format("%.1f%% CHARGE", readout.fillPercent()), left + w / 2, chartY - 12, theme.text);
        g.drawCenteredString(font, formatEnergy(readout.stored()) + " / " + formatEnergy(readout.capacity()), left + w / 2, chartY + chartH + 4, theme.dim);

        int flowY = chartY + chartH + 18;
        drawAccumulatorFlowDiagramGui(g, font, left + pad, flowY, w - pad * 2, Math.max(66, top + h - flowY - pad), readout, theme, tick);
    }

    /**
     * The -1 fallback for stored energy is the signal: a negative result means no usable stored
     * value, so the method returns null and the panel shows its waiting text.
     */
    private static CapacitorBankReadout resolveCapacitorBankReadout(SourceSelection selection) {
        float stored = valueOr(findMetric(selection, "energy_stored", "Stored FE"), -1.0f);
        if (stored < 0.0f) return null;

        // Capacity is floored at 1, so the derived fill percent below cannot divide by zero.
        float capacity = Math.max(1.0f, valueOr(findMetric(selection, "energy_capacity", "Capacity FE"), 1.0f));
        // With no percent channel the fill is derived: 2500 stored of 10000 gives 25.
        float fillPct  = valueOr(findMetric(selection, "energy_fill_pct",  "Energy %"),        stored * 100.0f / capacity);
        int   rate     = Math.round(valueOr(findMetric(selection, "energy_net_rate", "Net FE/t"), 0.0f));
        // Block and layer counts are rounded and kept at least 1, so the CELLS card never shows
        // zero.
        int   blocks   = Math.max(1, Math.round(valueOr(findMetric(selection, "bank_blocks",  "Pooled Blocks"), 1.0f)));
        int   layers   = Math.max(1, Math.round(valueOr(findMetric(selection, "bank_layers",  "Stack Layers"),  1.0f)));
        // Endurance defaults to 0, which the panel renders as "--:--" rather than a clock.
        int   endure   = Math.round(valueOr(findMetric(selection, "energy_endurance", "Endurance"), 0.0f));

        return new CapacitorBankReadout(stored, capacity, fillPct, rate, blocks, layers, endure);
    }

    /**
     * Bank panel: a cell stack on the left, and a rail, readout numbers, distribution view and
     * metric cards in the column to its right.
     */
    private static void renderCapacitorBankTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        int w   = image.getWidth();
        int h   = image.getHeight();
        int pad = Math.max(8, w / 28);

        CapacitorBankReadout r = resolveCapacitorBankReadout(selection);
        if (r == null) {
            // The waiting text here is drawn directly at mid-height, without the shared
            // unsupported panel.
            BitmapFont.drawCentered(image, "Waiting for bank data", 0, h / 2, w, theme.dim, 1);
            return;
        }

        int textScale = w >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "CAPACITOR BANK", pad, pad, theme.text, textScale);
        BitmapFont.drawRight(image, cycleText(selection), w - pad, pad, theme.dim, 1);
        int subtitleY = pad + BitmapFont.textHeight(textScale) + 3;
        // Truncation divides by 6 whatever the text scale; w 560 with pad 20 allows 86 characters.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (w - pad * 2) / 6)), pad, subtitleY, theme.dim, 1);
        drawBadgeTexture(image, w - pad - 96, subtitleY - 2, 96, 12, r.stateLabel(), r.stateColor(theme));

        int stackX = pad;
        int stackY = subtitleY + 20;
        // Stack width is w/7 clamped to 28..64: w 560 gives 64 (80 clamped), w 280 gives 40.
        int stackW = Math.max(28, Math.min(64, w / 7));
        // 46 px below the stack is left free, and the stack keeps at least 40 px of height.
        int stackH = Math.max(40, h - stackY - pad - 46);
        drawCellStackTexture(image, stackX, stackY, stackW, stackH, r, theme, tick);

        int railX = stackX + stackW + 10;
        int railW = w - railX - pad;
        // Rail height is a sixth of the stack, clamped to 16..34; a 150 px stack gives 25.
        int railH = Mth.clamp(stackH / 6, 16, 34);
        drawEnergyRailTexture(image, railX, stackY, railW, railH, r, theme, tick);

        int numY = stackY + railH + 8;
        BitmapFont.drawString(image, String.format("%.1f%%", r.fillPct()), railX, numY, r.chargeColor(), 2);
        BitmapFont.drawString(image, formatEnergy(r.stored()) + "  /  " + formatEnergy(r.capacity()), railX, numY + BitmapFont.textHeight(2) + 2, theme.text, 1);

        int carouselY = numY + BitmapFont.textHeight(2) + 18;
        // Cards sit 30 px above the stack's bottom edge, but never less than 16 px below the
        // stored / capacity line.
        int metricsY  = Math.max(numY + BitmapFont.textHeight(2) + 16, stackY + stackH - 30);

        // The distribution view is skipped when 18 px or less lie between the carousel start and
        // the cards.
        int cellAreaH = metricsY - carouselY - 8;
        if (cellAreaH > 18) {
            drawBankDistributionTexture(image, railX, carouselY, railW, cellAreaH, r, theme, tick);
        }

        int cardGap = 6;
        int cardW = (w - railX - pad - cardGap * 2) / 3;
        int cardH = Math.max(24, h / 9);
        // The sign comes from the rate and the magnitude from its absolute value, so -120 shows
        // "-" + formatEnergy(120) + "/t", and a zero rate shows "+".
        drawMetricCardTexture(image, railX, metricsY, cardW, cardH, "FLOW", (r.rate() >= 0 ? "+" : "-") + formatEnergy(Math.abs(r.rate())) + "/t", theme, r.stateColor(theme));
        // The label follows charging only: a zero or negative rate reads EMPTY IN, and a
        // non-positive endurance shows "--:--".
        drawMetricCardTexture(image, railX + cardW + cardGap, metricsY, cardW, cardH, r.charging() ? "FULL IN" : "EMPTY IN", r.enduranceTicks() > 0 ? fmClock(r.enduranceTicks()) : "--:--", theme, theme.accent);
        // Shows pooled blocks over stack layers, for example "6 / 2L".
        drawMetricCardTexture(image, railX + (cardW + cardGap) * 2, metricsY, cardW, cardH, "CELLS", r.blocks() + " / " + r.layers() + "L", theme, theme.accent);
    }

    /**
     * Falls back to the unsupported placeholder until a readout can be resolved. Otherwise it
     * stacks the parts top to bottom: header, then a cell stack on the left, and on the right an
     * energy rail, a large percentage, stored/capacity text and a projection chart, with three
     * cards below.
     */
    private static void renderCapacitorBankGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, SourceSelection selection, DisplayTheme theme, long tick) {
        CapacitorBankReadout bank = resolveCapacitorBankReadout(selection);
        if (bank == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for bank data");
            return;
        }
        // Padding grows with width but never drops below 10; a 420 px panel gets 420/28 = 15.
        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "CAPACITOR BANK", x + pad, y + pad - 2, theme.text);
        // The 122 px kept free leaves room for the 108 px state badge at the right edge plus a
        // gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - (pad * 2) - 122),
                x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16,
                bank.stateLabel(), bank.stateColor(theme));

        int contentTop = y + pad + 28;
        // Reserves 52 px under the main block for the card row, and keeps at least 70 px however
        // small the panel is.
        int blockSpace = Math.max(70, height - (contentTop - y) - pad - 52);
        // The cell stack takes a seventh of the width, clamped to 34–84 px; at 420 px that gives
        // 60.
        int stackWidth = Math.max(34, Math.min(84, width / 7));
        drawCellStackGui(graphics, font, x + pad, contentTop, stackWidth, blockSpace, bank, theme, tick);

        int railX = x + pad + stackWidth + 14;
        int railWidth = (x + width) - pad - railX;
        // The rail uses a quarter of the block height, at least 24 px, which leaves room under it
        // for the percentage and the chart.
        int railHeight = Math.max(24, blockSpace / 4);
        drawEnergyRailGui(graphics, railX, contentTop, railWidth, railHeight, bank, theme, tick);

        int percentY = contentTop + railHeight + 10;
        // Scaling by 2 around a translated origin draws the percentage at double size. The
        // push/pop pair keeps that scale from leaking into later draws.
        graphics.pose().pushPose();
        graphics.pose().translate(railX, percentY, 0.0f);
        graphics.pose().scale(2.0f, 2.0f, 1.0f);
        graphics.drawString(font, String.format("%.1f%%", bank.fillPct()), 0, 0, bank.chargeColor());
        graphics.pose().popPose();
        graphics.drawString(font, formatEnergy(bank.stored()) + "  /  " + formatEnergy(bank.capacity()),
                railX, percentY + 22, theme.text);

        int trendY = percentY + 36;
        // Whatever space is left in the block, down to a 22 px minimum, goes to the projection
        // chart.
        int trendHeight = Math.max(22, (contentTop + blockSpace - trendY) - 4);
        if (trendHeight > 16) {
            drawThroughputSparkGui(graphics, railX, trendY, railWidth, trendHeight, bank, theme, tick);
        }

        int cardsY = contentTop + blockSpace + 8;
        int availableCards = (x + width - pad) - railX;
        // Three cards share the right-hand column, with two 8 px gaps accounted for by the 16
        // subtracted.
        int cardWidth = (availableCards - 16) / 3;
        int cardHeight = Math.max(28, height / 9);
        // The sign is chosen separately and the magnitude is formatted from Math.abs, so a rate of
        // -300 shows as "-" followed by the formatted 300, then "/t".
        drawMetricCardGui(graphics, font, railX, cardsY, cardWidth, cardHeight, "FLOW",
                (bank.rate() >= 0 ? "+" : "-") + formatEnergy(Math.abs(bank.rate())) + "/t", theme,
                bank.stateColor(theme));
        // The label switches with direction, but the value is the same enduranceTicks. Zero or
        // less shows a placeholder clock.
        drawMetricCardGui(graphics, font, railX + cardWidth + 8, cardsY, cardWidth, cardHeight,
                bank.charging() ? "FULL IN" : "EMPTY IN",
                bank.enduranceTicks() > 0 ? fmClock(bank.enduranceTicks()) : "--:--", theme,
                theme.accent);
        drawMetricCardGui(graphics, font, railX + ((cardWidth + 8) * 2), cardsY, cardWidth, cardHeight,
                "CELLS", bank.blocks() + " / " + bank.layers() + "L", theme, theme.accent);
    }

    /**
     * Texture form of the cell stack. Layers fill bottom-up and only the partly filled layer
     * pulses. It uses 3 px insets where the GUI form uses 4, and writes a layer caption under the
     * box.
     */
    private static void drawCellStackTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int layers = Math.max(1, bank.layers());
        // Converts percent into whole layers. At 62.5% with 4 layers, filled is 2.5, so layers 0
        // and 1 are full, layer 2 is half full and layer 3 is empty.
        float filled = (bank.fillPct() / 100.0f) * layers;
        int layerH = Math.max(3, (height - 6) / layers);
        // Below 20% charge the partial cell oscillates between 0.4 and 1.0 brightness. At higher
        // charge, pulse is 1 and scaleColor leaves the colour unchanged.
        float pulse = bank.fillPct() < 20.0f ? 0.7f + (0.3f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            // Layer 0 sits at the bottom: each layer is placed layerH further up from the 3 px
            // bottom inset.
            int cellY = y + height - 3 - ((layer + 1) * layerH);
            float cellFill = Mth.clamp(filled - layer, 0.0f, 1.0f);
            int cellW = width - 6;
            TextureGraphRenderer.fillRect(image, x + 3, cellY + 1, cellW, layerH - 2, 0xFF141A22);
            if (cellFill > 0.0f) {
                // Only a partly filled layer takes the pulsing colour; full layers stay at steady
                // brightness.
                int color = cellFill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                TextureGraphRenderer.fillRect(image, x + 3, cellY + 1,
                        Math.max(1, Math.round(cellW * cellFill)), layerH - 2, color);
            }
        }
        BitmapFont.drawCentered(image, layers + " LAYER", x, y + height + 3, width, theme.dim, 1);
    }

    /**
     * GUI counterpart of drawCellStackTexture with the same fill maths. graphics.fill takes corner
     * coordinates, so the widths are turned into right edges.
     */
    private static void drawCellStackGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        int layers = Math.max(1, bank.layers());
        float filled = (bank.fillPct() / 100.0f) * layers;
        // With many layers, each one still gets at least 4 px, so the stack can run past the top
        // of the box.
        int layerH = Math.max(4, (height - 8) / layers);
        float pulse = bank.fillPct() < 20.0f ? 0.7f + (0.3f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            int cellY = y + height - 4 - ((layer + 1) * layerH);
            float cellFill = Mth.clamp(filled - layer, 0.0f, 1.0f);
            int cellW = width - 8;
            graphics.fill(x + 4, cellY + 1, x + 4 + cellW, cellY + layerH - 1, 0xFF141A22);
            if (cellFill > 0.0f) {
                int color = cellFill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                graphics.fill(x + 4, cellY + 1, x + 4 + Math.max(1, Math.round(cellW * cellFill)),
                        cellY + layerH - 1, color);
            }
        }
    }

    /**
     * Texture rail: evenly spaced bars scroll right while charging and left while draining, at a
     * speed that grows with the size of the rate.
     */
    private static void drawEnergyRailTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        // Zero flow has no direction to animate, so a centred label takes the place of the
        // chevrons.
        if (bank.rate() == 0) {
            BitmapFont.drawCentered(image, "NO FLOW", x, y + (height / 2) - 3, width, theme.dim, 1);
            return;
        }
        int color = bank.stateColor(theme);
        int chevronW = Math.max(6, width / 14);
        int spacing = chevronW * 3;
        // Speed scales with |rate| against 8192 and is clamped to 0.05–0.35 before the 1.5 factor.
        // A rate of 4096 gives 0.5, which clamps to 0.35, so the speed is 0.525 px per tick.
        float speed = Mth.clamp(Math.abs(bank.rate()) / 8192.0f, 0.05f, 0.35f) * 1.5f;
        // Scroll offset of the chevrons, wrapped into [0, spacing)
        int shift = (int) (tick * speed * (bank.charging() ? 1 : -1) % spacing + spacing) % spacing;
        // Starting one spacing to the left lets a bar enter smoothly from the left edge. At tick
        // 100, speed 0.525 and spacing 30, shift is 22 while charging and 7 while draining;
        // endpoints are clipped 2 px inside the border.
        for (int start = -spacing + shift; start < width; start += spacing) {
            int startX = Math.max(x + 2, x + start);
            int endX = Math.min(x + width - 2, x + start + chevronW);
            if (endX > startX) {
                TextureGraphRenderer.fillRect(image, startX, y + 3, endX - startX, height - 6, color);
            }
        }
    }

    /**
     * Same chevron animation as the texture rail with an 8 px minimum bar width. Here zero flow
     * leaves the rail blank instead of writing a label.
     */
    private static void drawEnergyRailGui(GuiGraphics graphics, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        if (bank.rate() == 0) {
            return;
        }
        int color = bank.stateColor(theme);
        int chevronW = Math.max(8, width / 14);
        int spacing = chevronW * 3;
        float speed = Mth.clamp(Math.abs(bank.rate()) / 8192.0f, 0.05f, 0.35f) * 1.5f;
        // Scroll offset of the chevrons, wrapped into [0, spacing)
        int shift = (int) (tick * speed * (bank.charging() ? 1 : -1) % spacing + spacing) % spacing;
        for (int start = -spacing + shift; start < width; start += spacing) {
            int startX = Math.max(x + 2, x + start);
            int endX = Math.min(x + width - 2, x + start + chevronW);
            if (endX > startX) {
                graphics.fill(startX, y + 3, endX, y + height - 3, color);
            }
        }
    }

    /**
     * Draws a projection rather than recorded history: the line runs from the current fill toward
     * full while charging or toward empty while draining, across the whole width. It stays flat
     * when there is no rate or no endurance.
     */
    private static void drawThroughputSparkGui(GuiGraphics graphics, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, theme.graphBg);
        outlineGui(graphics, x, y, width, height, theme.border);
        // Draws three horizontal grid lines at quarter heights.
        for (int iy = 1; iy < 4; iy++) {
            int lineY = y + (height * iy / 4);
            graphics.fill(x + 1, lineY, x + width - 1, lineY + 1, theme.grid);
        }
        float fill = Mth.clamp(bank.fillPct() / 100.0f, 0.0f, 1.0f);
        int eta = bank.enduranceTicks() > 0 ? bank.enduranceTicks() : 0;
        int color = bank.chargeColor();
        int prevPy = -1;
        for (int step = 0; step < width - 2; step++) {
            float t = (float) step / Math.max(1, width - 3);
            float value;
            // Each column step maps to t from 0 to 1, so the last column reaches 1.0 when charging
            // or 0 when draining.
            if (eta <= 0 || bank.rate() == 0) {
                value = fill;
            } else if (bank.charging()) {
                value = Mth.clamp(fill + ((1.0f - fill) * t), 0.0f, 1.0f);
            } else {
                value = Mth.clamp(fill - (fill * t), 0.0f, 1.0f);
            }
            int py = y + height - 2 - Math.round((height - 4) * value);
            // A column at 10% brightness fills the area under the curve, and the brighter segment
            // joins it to the previous column's height so steep slopes stay continuous.
            graphics.fill(x + 1 + step, py, x + 2 + step, y + height - 1, scaleColor(color, 0.10f));
            if (prevPy >= 0) {
                graphics.fill(x + 1 + step, Math.min(prevPy, py), x + 2 + step,
                        Math.max(prevPy, py) + 1, color);
            }
            prevPy = py;
        }
    }

    /**
     * Draws four one-pixel strips; the side strips leave out the top and bottom rows so each
     * corner pixel is filled only once.
     */
    private static void outlineGui(GuiGraphics graphics, int x, int y, int width, int height, int color) {
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y + 1, x + 1, y + height - 1, color);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /**
     * One vertical bar per layer, left to right, filled bottom-up by the same layer split used in
     * the cell stack. It pulses in the 0.5–1.0 range below 20% charge and draws nothing more when
     * too little height remains under the caption.
     */
    private static void drawBankDistributionTexture(NativeImage image, int x, int y, int width, int height,
            CapacitorBankReadout bank, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "CHARGE BY LAYER", x + 4, y + 3, theme.dim, 1);
        int barTop = y + BitmapFont.textHeight(1) + 7;
        int barHeight = height - (barTop - y) - 5;
        if (barHeight <= 4) {
            return;
        }
        int layers = Math.max(1, bank.layers());
        // The gap shrinks as layers increase, clamped to 1–6 px, and each bar is at least 2 px
        // wide, so a high layer count can run past the right border.
        int gap = Math.max(1, Math.min(6, width / (layers * 6)));
        int barWidth = Math.max(2, (width - 8 - (gap * (layers - 1))) / layers);
        float pulse = bank.fillPct() < 20.0f ? 0.75f + (0.25f * (float) Math.sin(tick * 0.05)) : 1.0f;
        for (int layer = 0; layer < layers; layer++) {
            int barX = x + 4 + (layer * (barWidth + gap));
            float fill = Mth.clamp((bank.fillPct() / 100.0f) * layers - layer, 0.0f, 1.0f);
            TextureGraphRenderer.fillRect(image, barX, barTop, barWidth, barHeight, 0xFF141A22);
            if (fill > 0.0f) {
                int filledHeight = Math.max(1, Math.round(barHeight * fill));
                int color = fill < 1.0f ? scaleColor(bank.chargeColor(), pulse) : bank.chargeColor();
                TextureGraphRenderer.fillRect(image, barX, barTop + barHeight - filledHeight, barWidth,
                        filledHeight, color);
            }
        }
    }

    /**
     * Uses 20 ticks per second. 1500 ticks gives "1:15", while 75000 ticks is 3750 s and gives
     * "1h02m". Negative input clamps to "0:00".
     */
    private static String fmClock(int ticks) {
        int totalSeconds = Math.max(0, ticks) / 20;
        if (totalSeconds >= 3600) {
            return String.format("%dh%02dm", totalSeconds / 3600, (totalSeconds % 3600) / 60);
        }
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /**
     * Scales each RGB channel by the factor and keeps alpha unchanged. Factors above 1 are capped
     * at 255 per channel. For example, 0xFF58DC7A at 0.10 becomes 0xFF09160C.
     */
    private static int scaleColor(int color, float factor) {
        int alpha = (color >>> 24) & 0xFF;
        int red = Math.round(((color >> 16) & 0xFF) * factor);
        int green = Math.round(((color >> 8) & 0xFF) * factor);
        int blue = Math.round((color & 0xFF) * factor);
        return (alpha << 24)
                | (Math.min(255, red) << 16)
                | (Math.min(255, green) << 8)
                | Math.min(255, blue);
    }

    /**
     * Texture layout of the flow meter: title and cycle text, the source label, a status badge, an
     * animated conduit with the rate below it, then three cards.
     */
    private static void renderFlowMeterTexture(NativeImage image, SourceSelection selection,
            DisplayTheme theme, long tick) {
        int width = image.getWidth();
        int height = image.getHeight();
        int pad = Math.max(8, width / 28);
        StatsDisplayPanelBE.DataChannel rate = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        StatsDisplayPanelBE.DataChannel total = findMetric(selection, "flow_total_mb", "Total Moved");
        StatsDisplayPanelBE.DataChannel direction = findMetric(selection, "flow_direction", "Direction");
        StatsDisplayPanelBE.DataChannel fluidChannel = findMetric(selection, "fluid_id", "Fluid");
        int rateValue = Math.round(valueOr(rate, 0.0f));
        long totalValue = (long) valueOr(total, 0.0f);
        int dirValue = Math.round(valueOr(direction, 0.0f));
        // The fluid id comes from the channel's label rather than its value; a missing channel or
        // label becomes an empty id.
        String fluidId = fluidChannel != null && fluidChannel.getLabel() != null ? fluidChannel.getLabel() : "";
        // Only a namespaced id containing ':' counts as a fluid, so an empty or bare label falls
        // back to the neutral colour and "No Fluid".
        boolean hasFluid = fluidId.contains(":");
        int fluidColor = hasFluid ? FluidPalette.colorForFluidId(fluidId) : 0xFF335066;
        String fluidName = hasFluid ? FluidPalette.displayNameForFluidId(fluidId) : "No Fluid";
        // Flowing needs both a positive rounded rate and a fluid. A negative rate therefore shows
        // IDLE, and reversal is read only from the direction channel.
        boolean flowing = rateValue > 0 && hasFluid;
        // The title doubles in size on textures at least 360 px wide.
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "FLOW METER", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The character budget treats each glyph as 6 px times the title scale, and never goes
        // below 12 characters.
        BitmapFont.drawString(image,
                truncate(selection.label, Math.max(12, (width - (pad * 2)) / (6 * Math.max(1, titleScale)))),
                pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        String statusText = !flowing ? "IDLE" : (dirValue < 0 ? "REVERSED" : "FLOWING");
        int statusColor = !flowing ? theme.dim : (dirValue < 0 ? 0xFFE0A030 : 0xFF40D080);
        drawBadgeTexture(image, width - pad - 92, pad + BitmapFont.textHeight(titleScale) + 1,
                92, 12, statusText, statusColor);

        int conduitX = pad;
        int conduitY = pad + BitmapFont.textHeight(titleScale) + 24;
        int conduitW = width - (pad * 2);
        int conduitH = Math.max(26, Math.min(54, height / 4));
        drawFlowConduitTexture(image, conduitX, conduitY, conduitW, conduitH, fluidColor, rateValue,
                dirValue, flowing, tick);
        // The per-second figure is the per-tick rate times 20; 25 mB/t shows as 500 mB/s.
        BitmapFont.drawCentered(image, rateValue + " mB/t   " + (rateValue * 20) + " mB/s",
                conduitX, conduitY + conduitH + 4, conduitW, flowing ? theme.text : theme.dim, 1);

        int cardsY = conduitY + conduitH + 18;
        int cardsW = (width - (pad * 2) - 16) / 3;
        int cardsH = Math.max(26, height / 8);
        drawMetricCardTexture(image, pad, cardsY, cardsW, cardsH, "FLUID",
                truncate(fluidName, Math.max(5, cardsW / 6)), theme, fluidColor);
        drawMetricCardTexture(image, pad + cardsW + 8, cardsY, cardsW, cardsH, "TOTAL", fmMb(totalValue),
                theme, theme.accent);
        drawMetricCardTexture(image, pad + ((cardsW + 8) * 2), cardsY, cardsW, cardsH, "DIR",
                fmDir(dirValue, flowing), theme, statusColor);
    }

    /**
     * GUI flow meter. It reads the same channels as the texture form, places the rate above the
     * conduit and the per-second figure below it, and adds a throughput sparkline and a blinking
     * border.
     */
    private static void renderFlowMeterGui(GuiGraphics graphics, Font font, int x, int y, int width,
            int height, SourceSelection selection, DisplayTheme theme, long tick) {
        StatsDisplayPanelBE.DataChannel rate = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        StatsDisplayPanelBE.DataChannel total = findMetric(selection, "flow_total_mb", "Total Moved");
        StatsDisplayPanelBE.DataChannel direction = findMetric(selection, "flow_direction", "Direction");
        StatsDisplayPanelBE.DataChannel fluidChannel = findMetric(selection, "fluid_id", "Fluid");
        int rateValue = Math.round(valueOr(rate, 0.0f));
        long totalValue = (long) valueOr(total, 0.0f);
        int dirValue = Math.round(valueOr(direction, 0.0f));
        String fluidId = fluidChannel != null && fluidChannel.getLabel() != null ? fluidChannel.getLabel() : "";
        boolean hasFluid = fluidId.contains(":");
        int fluidColor = hasFluid ? FluidPalette.colorForFluidId(fluidId) : 0xFF335066;
        String fluidName = hasFluid ? FluidPalette.displayNameForFluidId(fluidId) : "No Fluid";
        boolean flowing = rateValue > 0 && hasFluid;

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "FLOW METER", x + pad, y + pad - 2, theme.text);
        graphics.drawString(font, truncateGui(font, selection.label, width - (pad * 2) - 120),
                x + pad, y + pad + 10, theme.dim);
        String statusText = !flowing ? "IDLE" : (dirValue < 0 ? "REVERSED" : "FLOWING");
        int statusColor = !flowing ? theme.dim : (dirValue < 0 ? 0xFFE0A030 : 0xFF40D080);
        drawBadgeGui(graphics, font, x + width - pad - 108, y + pad - 2, 108, 16, statusText, statusColor);

        int conduitX = x + pad;
        int conduitY = y + pad + 32;
        int conduitW = width - (pad * 2);
        int conduitH = Math.max(34, Math.min(72, height / 4));
        graphics.drawCenteredString(font, rateValue + " mB/t", x + (width / 2), conduitY - 13, theme.text);
        drawFlowConduitGui(graphics, conduitX, conduitY, conduitW, conduitH, fluidColor, fluidId,
                rateValue, dirValue, flowing, tick);
        graphics.drawCenteredString(font, (rateValue * 20) + " mB/s", x + (width / 2),
                conduitY + conduitH + 4, theme.dim);

        int cardY = conduitY + conduitH + 18;
        int cardW = (width - (pad * 2) - 16) / 3;
        int cardH = Math.max(30, height / 8);
        drawMetricCardGui(graphics, font, x + pad, cardY, cardW, cardH, "FLUID",
                truncateGui(font, fluidName, cardW - 8), theme, fluidColor);
        drawMetricCardGui(graphics, font, x + pad + cardW + 8, cardY, cardW, cardH, "TOTAL",
                fmMb(totalValue), theme, theme.accent);
        drawMetricCardGui(graphics, font, x + pad + ((cardW + 8) * 2), cardY, cardW, cardH, "DIRECTION",
                fmDir(dirValue, flowing), theme, statusColor);

        int graphY = cardY + cardH + 12;
        int graphH = Math.max(26, (y + height) - graphY - pad);
        // The sparkline draws from the flow-rate channel's store, and is skipped when that channel
        // is missing.
        StatsDisplayPanelBE.DataChannel flowSpark = findMetric(selection, "flow_rate_mbt", "Flow Rate");
        if (flowSpark != null && graphH > 16) {
            drawSparklineGui(graphics, x + pad, graphY, conduitW, graphH,
                    flowSpark.getStore(), font, theme, fluidColor, "Throughput");
        }
        // While flowing, the fluid-coloured border shows for 5 ticks and then hides for 5 ticks.
        if (flowing && ((tick / 5L) % 2L) == 0L) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, fluidColor);
        }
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
                                               int pipeColor, int flowRate, int direction, boolean anim,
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
            // Faster flow for fuller pipes, clamped to 1..7: flowRate 70 gives 1 + 70/35 = 3 pixels
            // of phase per tick.
            int speed = Math.max(1, Math.min(7, 1 + flowRate / 35));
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
                                           int pipeColor, String fluidId, int flowRate,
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
            // A speed of 0 when anim is false gives phase 0, so the tiles stay still; flowRate 90
            // gives 1 + 90/30 = 4.
            int speed = anim ? Math.max(1, Math.min(8, 1 + flowRate / 30)) : 0;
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

    /**
     * Each missing channel falls back to a default: 0 for numbers and flags, and -1 for the two
     * time estimates. The result is null only when tier, charge and draw are all missing.
     */
    private static InductionHeaterReadout resolveInductionHeaterReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel tierChannel = findMetric(selection, "heat_level", "Heat Level");
        StatsDisplayPanelBE.DataChannel chargeChannel = findMetric(selection, "charge_pct", "Charge %");
        StatsDisplayPanelBE.DataChannel drawChannel = findMetric(selection, "draw_su", "SU Draw");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "rpm", "RPM");
        // RPM alone does not count as heater data, so a source exposing only rpm still shows the
        // waiting placeholder.
        if (tierChannel == null && chargeChannel == null && drawChannel == null) {
            return null;
        }
        // Rounds the tier value, then clamps it to 0..3. For example, 2.6 becomes 3, 7 becomes 3
        // and -1 becomes 0, so the label switch and the tier color always get a valid tier.
        int tier = Math.max(0, Math.min(3, Math.round(valueOr(tierChannel, 0.0F))));
        String tierLabel = switch (tier) {
            case 3 -> "SUPERHEATED";
            case 2 -> "KINDLED";
            case 1 -> "WARM";
            default -> "IDLE";
        };
        StatsDisplayPanelBE.DataChannel coilPresent = findMetric(selection, "coil_present", "Coil");
        StatsDisplayPanelBE.DataChannel coilHealth = findMetric(selection, "coil_health_pct", "Coil Health");
        StatsDisplayPanelBE.DataChannel coilSeconds = findMetric(selection, "coil_seconds", "Coil Time");
        StatsDisplayPanelBE.DataChannel cooking = findMetric(selection, "cooking", "Cooking");
        StatsDisplayPanelBE.DataChannel cookDone = findMetric(selection, "cook_done", "Ready");
        StatsDisplayPanelBE.DataChannel cookPct = findMetric(selection, "cook_pct", "Cook %");
        StatsDisplayPanelBE.DataChannel cookSeconds = findMetric(selection, "cook_seconds", "Cook Time");
        StatsDisplayPanelBE.DataChannel cookItem = findMetric(selection, "cook_item", "Cook Item");
        // The cook item channel carries two things: its label is the item name and its value is
        // the stack count. The count is rounded and floored at 0, so 2.4 becomes 2.
        return new InductionHeaterReadout(
            tier,
            tierLabel,
            heaterTierColor(tier),
            valueOr(chargeChannel, 0.0F),
            valueOr(drawChannel, 0.0F),
            valueOr(rpmChannel, 0.0F),
            valueOr(coilPresent, 0.0F) > 0.5F,
            valueOr(coilHealth, 0.0F),
            valueOr(coilSeconds, -1.0F),
            valueOr(cooking, 0.0F) > 0.5F,
            valueOr(cookDone, 0.0F) > 0.5F,
            valueOr(cookPct, 0.0F),
            valueOr(cookSeconds, -1.0F),
            cookItem != null ? labelOr(cookItem, "") : "",
            Math.max(0, Math.round(valueOr(cookItem, 0.0F)))
        );
    }

    /**
     * A plate counts as loaded only when the count is positive and the item name is not "Empty" in
     * any letter case. A channel reading "empty" with a count of 3 still shows the empty-plate
     * card.
     */
    private static boolean heaterHasCook(InductionHeaterReadout readout) {
        return readout.cookCount() > 0 && !"Empty".equalsIgnoreCase(readout.cookItem());
    }

    /**
     * Health above 50 is green and above 20 is amber; anything else is red. Exactly 50 is amber
     * and exactly 20 is red.
     */
    private static int heaterHealthColor(float healthPct) {
        if (healthPct > 50.0F) {
            return 0xFF62D962;
        }
        if (healthPct > 20.0F) {
            return 0xFFFFB020;
        }
        return 0xFFE04030;
    }

    private static void renderInductionHeaterTexture(NativeImage image, SourceSelection selection, DisplayTheme theme, long tick) {
        InductionHeaterReadout readout = resolveInductionHeaterReadout(selection);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for heater data");
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        // Padding scales with width but is never below 8. A 420-wide image gets 15.
        int pad = Math.max(8, width / 28);
        int titleScale = width >= 360 ? 2 : 1;
        BitmapFont.drawString(image, "INDUCTION HEATER", pad, pad, theme.text, titleScale);
        BitmapFont.drawRight(image, cycleText(selection), width - pad, pad, theme.dim, 1);
        // The character budget assumes 6 px per glyph times the title scale. At width 420 (pad 15,
        // scale 2) that is (420 - 30) / 12 = 32 characters, and never fewer than 12.
        BitmapFont.drawString(image, truncate(selection.label, Math.max(12, (width - pad * 2) / (6 * Math.max(1, titleScale)))),
            pad, pad + BitmapFont.textHeight(titleScale) + 3, theme.dim, 1);

        int badgeWidth = 104;
        // The badge sits right-aligned on the same row as the source label, just below the title
        // line.
        drawBadgeTexture(image, width - pad - badgeWidth, pad + BitmapFont.textHeight(titleScale) + 1, badgeWidth, 12, readout.tierLabel(), readout.tierColor());

        int topY = pad + BitmapFont.textHeight(titleScale) + 22;
        // 62 px are held back below the coil for the charge percentage and the cards.
        int usableHeight = height - topY - 62;
        // The radius is half the usable height, capped at a sixth of the width, and never below
        // 22. A 420-wide image caps it at 70.
        int radius = Math.max(22, Math.min(usableHeight / 2, width / 6));
        int centerX = pad + radius + 6;
        int centerY = topY + radius + 2;
        drawInductionCoilTexture(image, centerX, centerY, radius, readout, theme, tick);

        BitmapFont.drawCentered(image, String.format("%.0f%%", readout.chargePct()), centerX - radius, centerY + radius + 6,
            radius * 2, readout.tierColor(), 1);

        int rightX = centerX + radius + 16;
        int rightWidth = width - pad - rightX;
        // The stats column beside the coil is drawn only when at least 60 px remain to its right.
        if (rightWidth >= 60) {
            int drawY = topY + 2;
            BitmapFont.drawString(image, "SU DRAW", rightX, drawY, theme.dim, 1);
            BitmapFont.drawString(image, formatCompact(readout.drawSu()) + " SU", rightX, drawY + 11, theme.text, rightWidth >= 130 ? 2 : 1);
            // The vertical step follows the scale used for the SU figure above it: 34 px after the
            // scale-2 text, 24 px after scale 1.
            drawY += rightWidth >= 130 ? 34 : 24;
            BitmapFont.drawString(image, "@ " + Math.round(readout.rpm()) + " RPM", rightX, drawY, theme.dim, 1);
            drawY += 16;

            int barWidth = rightWidth;
            int barHeight = 6;
            drawHeaterMeterTexture(image, rightX, drawY, barWidth, barHeight, readout.chargePct() / 100.0F, readout.tierColor(), theme);
            BitmapFont.drawString(image, "THERMAL CHARGE", rightX, drawY + 9, theme.dim, 1);
        }

        int cardsTop = centerY + radius + 18;
        int cardGap = 8;
        // The two cards split the width left between the paddings, with an 8 px gap between them.
        int cardWidth = (width - pad * 2 - cardGap) / 2;
        int cardHeight = Math.max(28, height - cardsTop - pad);
        if (cardHeight >= 24 && cardWidth >= 40) {
            drawHeaterCoilCardTexture(image, pad, cardsTop, cardWidth, cardHeight, readout, theme);
            drawHeaterCookCardTexture(image, pad + cardWidth + cardGap, cardsTop, cardWidth, cardHeight, readout, theme, tick);
        }
    }

    /**
     * Clamps the fill to 0..1 before scaling, so values over 100% or below zero cannot draw past
     * the bar. Example: width 100 at 0.37 fills 37 px. The border is drawn last so it stays on top
     * of the fill.
     */
    private static void drawHeaterMeterTexture(NativeImage image, int x, int y, int width, int height, float fillPct, int color, DisplayTheme theme) {
        float clamped = Math.max(0.0F, Math.min(1.0F, fillPct));
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.8F));
        TextureGraphRenderer.fillRect(image, x, y, Math.round(width * clamped), height, color);
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, darken(theme.border, 0.9F));
    }

    /**
     * Without a coil only "NO COIL" is shown. Otherwise it shows the health percentage in its
     * health color, a matching meter, and a time line.
     */
    private static void drawHeaterCoilCardTexture(NativeImage image, int x, int y, int width, int height, InductionHeaterReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "INDUCTION COIL", x + 4, y + 4, theme.dim, 1);
        if (!readout.hasCoil()) {
            BitmapFont.drawCentered(image, "NO COIL", x, y + height / 2 - 3, width, 0xFFB84040, 1);
            return;
        }
        int healthColor = heaterHealthColor(readout.coilHealthPct());
        BitmapFont.drawString(image, String.format("%.0f%%", readout.coilHealthPct()), x + 4, y + 15, healthColor, 1);
        drawHeaterMeterTexture(image, x + 4, y + 26, width - 8, 6, readout.coilHealthPct() / 100.0F, healthColor, theme);
        // A seconds value below -0.5 is the -1 default or any negative value, and it is shown as
        // "holds" instead of a countdown.
        String subline = readout.coilSeconds() < -0.5F
            ? "holds"
            : heaterTimeText(readout.coilSeconds()) + " left";
        BitmapFont.drawString(image, subline, x + 4, y + 36, theme.text, 1);
    }

    /**
     * An empty plate shows only a placeholder. A loaded plate shows the item line, then either a
     * blinking READY or a progress meter with time left.
     */
    private static void drawHeaterCookCardTexture(NativeImage image, int x, int y, int width, int height, InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "COOKING", x + 4, y + 4, theme.dim, 1);
        if (!heaterHasCook(readout)) {
            BitmapFont.drawCentered(image, "EMPTY PLATE", x, y + height / 2 - 3, width, theme.dim, 1);
            return;
        }
        // The item line is cut to fit 6 px glyphs inside a 4 px margin on each side, keeping at
        // least 6 characters.
        String itemLine = truncate(readout.cookCount() + "x " + readout.cookItem(), Math.max(6, (width - 8) / 6));
        BitmapFont.drawString(image, itemLine, x + 4, y + 15, theme.text, 1);
        if (readout.cookDone()) {
            // Alternates between two greens every 8 ticks: ticks 0–7 are bright and ticks 8–15 are
            // dark.
            int pulse = tick / 8L % 2L == 0L ? 0xFF62D962 : 0xFF3AA53A;
            BitmapFont.drawString(image, "READY", x + 4, y + 26, pulse, 1);
        } else {
            drawHeaterMeterTexture(image, x + 4, y + 26, width - 8, 6, readout.cookPct() / 100.0F, readout.tierColor(), theme);
            String subline = readout.cookSeconds() < -0.5F
                ? "no heat"
                : heaterTimeText(readout.cookSeconds()) + " left";
            BitmapFont.drawString(image, String.format("%.0f%%  %s", readout.cookPct(), subline), x + 4, y + 36, theme.dim, 1);
        }
    }

    /**
     * Draws in layers, each over the last: a dark backing disc, a pulsing tier glow, copper rings,
     * the charge arc, the core, and sparks at tier 2 and above.
     */
    private static void drawInductionCoilTexture(NativeImage image, int centerX, int centerY, int radius, InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        // Sine pulse in 0..1 with a period of about 2π / 0.18 ≈ 35 ticks. It drives the glow size,
        // the glow alpha and the core brightness.
        float pulse = 0.5F + 0.5F * (float) Math.sin(tick * 0.18);
        TextureGraphRenderer.fillCircle(image, centerX, centerY, radius + 3, darken(theme.graphBg, 0.62F));

        if (readout.tier() >= 1) {
            // The glow radius swings between 35% and 50% of the coil radius. The alpha grows with
            // both pulse and tier: tier 3 at full pulse gives 70 + 110 = 180.
            int glowRadius = Math.max(4, (int) (radius * (0.35F + 0.15F * pulse)));
            int glowAlpha = Math.min(220, Math.round(70.0F + 110.0F * pulse * (readout.tier() / 3.0F)));
            TextureGraphRenderer.fillCircle(image, centerX, centerY, glowRadius, TextureGraphRenderer.withAlpha(readout.tierColor(), glowAlpha));
        }

        // Ring spacing is (radius - 6) / ringCount in integer math. With radius 70 there are 11
        // rings, 5 px apart, from 67 down to 17. The break stops rings from getting smaller than 4
        // px.
        int ringCount = Math.max(3, radius / 6);
        for (int ring = 0; ring < ringCount; ring++) {
            int ringRadius = radius - 3 - ring * ((radius - 6) / ringCount);
            if (ringRadius < 4) {
                break;
            }
            // Alternates two darkenings of one copper color so neighbouring rings stay distinct.
            int color = darken(0xFFB87333, ring % 2 == 0 ? 0.75F : 0.5F);
            drawHeaterRingTexture(image, centerX, centerY, ringRadius, color);
        }

        // Charge arc, clockwise from the top
        float sweep = Math.max(0.0F, Math.min(1.0F, readout.chargePct() / 100.0F));
        // The x offset uses sin and the y offset subtracts cos. So angle 0 is straight up, and the
        // arc grows clockwise because screen y points down. The step count is about the arc length
        // in pixels, at least 12. The three bands at radius, radius-1 and radius-2 make the arc 3
        // px thick.
        if (sweep > 0.0F) {
            double sweepAngle = sweep * 2.0F * Math.PI;
            int steps = Math.max(12, (int) (sweepAngle * radius));
            for (int i = 0; i <= steps; i++) {
                double angle = sweepAngle * i / steps;
                for (int band = 0; band < 3; band++) {
                    int px = centerX + (int) Math.round(Math.sin(angle) * (radius - band));
                    int py = centerY - (int) Math.round(Math.cos(angle) * (radius - band));
                    TextureGraphRenderer.setPixelBlended(image, px, py, readout.tierColor());
                }
            }
        }

        // Above tier 0 the core is brightened by up to 30% with the pulse. At tier 0 it uses a
        // dimmed border color instead.
        int coreColor = readout.tier() >= 1
            ? brighten(readout.tierColor(), 1.0F + 0.3F * pulse)
            : darken(theme.border, 0.85F);
        TextureGraphRenderer.fillCircle(image, centerX, centerY, Math.max(3, radius / 6), coreColor);

        // Eight sparks sit on a rotating ring at half the radius. Each rises from the center,
        // wrapping every max(6, radius) px, and fades as it rises (alpha 180 - 6 per pixel, never
        // below 30). The offset spark * 7 staggers their heights.
        if (readout.tier() >= 2) {
            for (int spark = 0; spark < 8; spark++) {
                double angle = spark * (Math.PI / 4.0) + tick * 0.05;
                int dy = (int) ((tick * 2L + spark * 7) % Math.max(6, radius));
                int px = centerX + (int) (Math.cos(angle) * (radius * 0.5));
                int py = centerY - dy;
                TextureGraphRenderer.setPixelBlended(image, px, py, TextureGraphRenderer.withAlpha(readout.tierColor(), Math.max(30, 180 - dy * 6)));
            }
        }
    }

    private static void drawHeaterRingTexture(NativeImage image, int centerX, int centerY, int radius, int color) {
        // The step count is about the circumference in pixels, at least 16, so neighbouring
        // samples land roughly 1 px apart and the ring has no gaps.
        int steps = Math.max(16, (int) (Math.PI * 2.0 * radius));
        for (int i = 0; i < steps; i++) {
            double angle = Math.PI * 2.0 * i / steps;
            int px = centerX + (int) Math.round(Math.cos(angle) * radius);
            int py = centerY + (int) Math.round(Math.sin(angle) * radius);
            TextureGraphRenderer.setPixelBlended(image, px, py, color);
        }
    }

    /**
     * Screen version of the panel. The coil is centered horizontally with the charge and SU lines
     * beneath it, then the two cards, then a sparkline of SU draw. At tier 3 the outer border
     * flashes.
     */
    private static void renderInductionHeaterGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        SourceSelection selection, DisplayTheme theme, long tick) {
        InductionHeaterReadout readout = resolveInductionHeaterReadout(selection);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for heater data");
            return;
        }

        int pad = Math.max(10, width / 28);
        graphics.drawString(font, "INDUCTION HEATER", x + pad, y + pad - 2, theme.text);
        // 130 px are held back on the right for the 122-wide badge and its gap.
        graphics.drawString(font, truncateGui(font, selection.label, width - pad * 2 - 130), x + pad, y + pad + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - pad - 122, y + pad - 2, 122, 16, readout.tierLabel(), readout.tierColor());

        // The radius is the smaller of a fifth of the height and an eighth of the width, and at
        // least 28. A 400×300 panel gets min(60, 50) = 50.
        int radius = Math.max(28, Math.min(height / 5, width / 8));
        int centerX = x + width / 2;
        int centerY = y + pad + 26 + radius;
        drawInductionCoilGui(graphics, centerX, centerY, radius, readout, theme, tick);
        graphics.drawCenteredString(font, String.format("%.0f%% CHARGE", readout.chargePct()), centerX, centerY + radius + 6, readout.tierColor());
        graphics.drawCenteredString(font, formatCompact(readout.drawSu()) + " SU  @  " + Math.round(readout.rpm()) + " RPM",
            centerX, centerY + radius + 18, theme.text);

        int cardsTop = centerY + radius + 34;
        // Card height is floored at 40. The 30 px subtracted leaves room for the sparkline below.
        int cardHeight = Math.max(40, y + height - cardsTop - pad - 30);
        int cardWidth = (width - pad * 2 - 10) / 2;
        drawHeaterCoilPanelGui(graphics, font, x + pad, cardsTop, cardWidth, cardHeight, readout, theme);
        drawHeaterCookPanelGui(graphics, font, x + pad + cardWidth + 10, cardsTop, cardWidth, cardHeight, readout, theme, tick);

        int sparkTop = cardsTop + cardHeight + 10;
        int sparkHeight = Math.max(20, y + height - sparkTop - pad);
        // The channel is looked up again here because the readout keeps only the current value,
        // while the sparkline needs the channel's history store.
        StatsDisplayPanelBE.DataChannel drawChannel = findMetric(selection, "draw_su", "SU Draw");
        if (drawChannel != null && sparkHeight > 16) {
            drawSparklineGui(graphics, x + pad, sparkTop, width - pad * 2, sparkHeight,
                drawChannel.getStore(), font, theme, readout.tierColor(), "SU draw");
        }

        // At tier 3 the outer border is drawn only on every other 5-tick span, which makes it
        // blink.
        if (readout.tier() >= 3 && tick / 5L % 2L == 0L) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, readout.tierColor());
        }
    }

    /**
     * The screen coil card has more room than the texture card, so it adds "Warm only" when there
     * is no coil and spells out the holding and remaining states.
     */
    private static void drawHeaterCoilPanelGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        InductionHeaterReadout readout, DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, "INDUCTION COIL", x + 5, y + 4, theme.dim);
        if (!readout.hasCoil()) {
            graphics.drawCenteredString(font, "NO COIL", x + width / 2, y + height / 2 - 4, 0xFFB84040);
            graphics.drawCenteredString(font, "Warm only", x + width / 2, y + height / 2 + 8, theme.dim);
            return;
        }
        int healthColor = heaterHealthColor(readout.coilHealthPct());
        graphics.drawString(font, String.format("%.0f%% health", readout.coilHealthPct()), x + 5, y + 18, healthColor);
        int barY = y + 32;
        graphics.fill(x + 5, barY, x + width - 5, barY + 8, darken(theme.graphBg, 0.75F));
        // The fill width is clamped to 0..1 of the inner bar, so a health value over 100% stays
        // inside the border.
        graphics.fill(x + 5, barY, x + 5 + Math.round((width - 10) * Math.max(0.0F, Math.min(1.0F, readout.coilHealthPct() / 100.0F))),
            barY + 8, healthColor);
        borderGui(graphics, x + 5, barY, width - 10, 8, darken(theme.border, 0.9F));
        String subline = readout.coilSeconds() < -0.5F
            ? "Holds (not wearing)"
            : heaterTimeText(readout.coilSeconds()) + " remaining";
        graphics.drawString(font, subline, x + 5, barY + 14, theme.text);
    }

    private static void drawHeaterCookPanelGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
        InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.9F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, "COOKING", x + 5, y + 4, theme.dim);
        if (!heaterHasCook(readout)) {
            graphics.drawCenteredString(font, "Empty plate", x + width / 2, y + height / 2 - 4, theme.dim);
            return;
        }
        graphics.drawString(font, truncateGui(font, readout.cookCount() + "x " + readout.cookItem(), width - 10), x + 5, y + 18, theme.text);
        int barY = y + 32;
        if (readout.cookDone()) {
            // When cooking is done the whole bar blinks between two greens every 8 ticks, in step
            // with the texture card's READY text.
            graphics.fill(x + 5, barY, x + width - 5, barY + 8, tick / 8L % 2L == 0L ? 0xFF62D962 : 0xFF3AA53A);
            borderGui(graphics, x + 5, barY, width - 10, 8, 0xFF62D962);
            graphics.drawString(font, "READY TO COLLECT", x + 5, barY + 14, 0xFF62D962);
        } else {
            graphics.fill(x + 5, barY, x + width - 5, barY + 8, darken(theme.graphBg, 0.75F));
            graphics.fill(x + 5, barY, x + 5 + Math.round((width - 10) * Math.max(0.0F, Math.min(1.0F, readout.cookPct() / 100.0F))),
                barY + 8, readout.tierColor());
            borderGui(graphics, x + 5, barY, width - 10, 8, darken(theme.border, 0.9F));
            String subline = readout.cookSeconds() < -0.5F
                ? "paused (no heat)"
                : heaterTimeText(readout.cookSeconds()) + " left";
            graphics.drawString(font, String.format("%.0f%%  %s", readout.cookPct(), subline), x + 5, barY + 14, theme.dim);
        }
    }

    /**
     * Same layering as the texture coil, with these differences: rings are spaced from radius / 7,
     * the arc is built from 3×3 fills at half the texture's step density (at least 24 steps), the
     * core does not pulse, and there are no sparks.
     */
    private static void drawInductionCoilGui(GuiGraphics graphics, int centerX, int centerY, int radius,
        InductionHeaterReadout readout, DisplayTheme theme, long tick) {
        float pulse = 0.5F + 0.5F * (float) Math.sin(tick * 0.18);
        fillDiscGui(graphics, centerX, centerY, radius + 3, darken(theme.graphBg, 0.6F));
        if (readout.tier() >= 1) {
            int glowRadius = Math.max(4, (int) (radius * (0.4F + 0.2F * pulse)));
            fillDiscGui(graphics, centerX, centerY, glowRadius,
                heaterWithAlpha(readout.tierColor(), Math.min(210, Math.round(60.0F + 120.0F * pulse * (readout.tier() / 3.0F)))));
        }

        int ringCount = Math.max(3, radius / 7);
        for (int ring = 0; ring < ringCount; ring++) {
            int ringRadius = radius - 3 - ring * ((radius - 6) / ringCount);
            if (ringRadius < 4) {
                break;
            }
            drawRingGui(graphics, centerX, centerY, ringRadius, darken(0xFFB87333, ring % 2 == 0 ? 0.8F : 0.55F));
        }

        // Charge arc, clockwise from the top
        float sweep = Math.max(0.0F, Math.min(1.0F, readout.chargePct() / 100.0F));
        if (sweep > 0.0F) {
            double sweepAngle = sweep * 2.0F * Math.PI;
            int steps = Math.max(24, (int) (sweepAngle * radius / 2.0));
            for (int i = 0; i <= steps; i++) {
                double angle = sweepAngle * i / steps;
                int px = centerX + (int) Math.round(Math.sin(angle) * radius);
                int py = centerY - (int) Math.round(Math.cos(angle) * radius);
                // fill treats its end coordinates as exclusive, so px-1..px+2 covers a 3×3 square
                // centered on the sample.
                graphics.fill(px - 1, py - 1, px + 2, py + 2, readout.tierColor());
            }
        }

        int coreRadius = Math.max(3, radius / 6);
        int coreColor = readout.tier() >= 1
            ? readout.tierColor()
            : darken(theme.border, 0.85F);
        fillDiscGui(graphics, centerX, centerY, coreRadius, coreColor);
    }

    /**
     * Fills one 1 px row per dy, with a half-width of sqrt(r² - dy²) truncated to an int. With r =
     * 5 and dy = 3 that gives dx = 4, so the row spans centerX-4..centerX+4. The +1 on the row's
     * end is needed because the fill end is exclusive.
     */
    private static void fillDiscGui(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.sqrt((double) radius * radius - dy * dy);
            graphics.fill(centerX - dx, centerY + dy, centerX + dx + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Severity levels. Each color is used for the status stripe, the category chip, the HP bar
     * fill and the HP text. Only CRITICAL also pulses its bar alpha.
     */
    private enum BattleTacticalV2State {
        NOMINAL(SAFE_ORANGE),
        WARNING(ALERT_AMBER),
        CRITICAL(DANGER_RED);

        final int color;
        BattleTacticalV2State(int color) { this.color = color; }
    }

    /**
     * Snapshot that one bake draws from. The layouts read the cards in list order: the micro
     * layout treats card 0 as the hero, and the strip layout shows at most the first three.
     */
    private static final class BattleTacticalV2Readout {
        final List<BattleTacticalV2Card> cards;

        /**
         * Compared against 40 and 200 ticks to pick the freshness dot color. These are the same
         * literals as the NOMINAL, WARNING and CRITICAL colors.
         */
        final long freshnessTicks;

        /**
         * The source position of the chosen battle screen link.
         */
        final net.minecraft.core.BlockPos bridgePos;

        /**
         * Treated as a percentage: it is classified by battleStateForIntegrity and clamped to
         * 0..100 before drawing the gauge.
         */
        final double globalIntegrity;

        BattleTacticalV2Readout(List<BattleTacticalV2Card> cards, long freshnessTicks,
                                 BlockPos bridgePos, double globalIntegrity) {
            this.cards = cards;
            this.freshnessTicks = freshnessTicks;
            this.bridgePos = bridgePos;
            this.globalIntegrity = globalIntegrity;
        }
    }

    // ── Ring helpers ───────────────────────────────────────────────────────

    /** Trace a ring of pixels in a GuiGraphics fill. */
    private static void drawRingGui(GuiGraphics g, int cx, int cy, int r, int xrgb) {
        // At least 24 steps, so small radii still close into a ring. Larger radii get about one
        // step per pixel of circumference: r = 10 gives (int) 62.83 = 62 steps.
        int steps = Math.max(24, (int) (Math.PI * 2 * r));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2 * i / steps;
            // Rounding can land neighbouring steps on the same pixel. That only draws the pixel
            // twice.
            int px = cx + (int) Math.round(Math.cos(a) * r);
            int py = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, xrgb);
        }
    }

    /** Replace the alpha byte of an ARGB (xrgb) integer. */
    private static int heaterWithAlpha(int xrgb, int alpha) {
        // Alpha is expected to be 0 to 255. For example, xrgb 0x12345678 with alpha 0x80 gives
        // 0x80345678.
        return (alpha << 24) | (xrgb & 0x00FFFFFF);
    }

    /**
     * Convenience overload that wraps the single label in an array.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(SourceSelection selection, String metricKey,
                                                              String fallbackLabel) {
        return findMetric(selection, metricKey, new String[] { fallbackLabel });
    }

    /**
     * Runs two passes, and an id match in any channel beats a label match. For metricKey "rpm", a
     * channel whose id contains "_auto_rpm" wins even if an earlier channel carries the fallback
     * label. Label matching ignores case, and the first channel in list order wins. Returns null
     * for a null or empty selection or when nothing matches.
     */
    private static StatsDisplayPanelBE.DataChannel findMetric(SourceSelection selection, String metricKey,
                                                              String... fallbackLabels) {
        if (selection == null || selection.channels == null || selection.channels.isEmpty()) {
            return null;
        }
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            // This is a substring test on the id, so any id that contains "_auto_" followed by the
            // key counts as a match.
            if (ch.getId().contains("_auto_" + metricKey)) {
                return ch;
            }
        }
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            for (String fallbackLabel : fallbackLabels) {
                if (ch.getLabel().equalsIgnoreCase(fallbackLabel)) {
                    return ch;
                }
            }
        }
        return null;
    }

    /**
     * Returns the selection itself when its own type matches. Otherwise it looks up the per-type
     * map and returns null when that type is absent. sourceType must not be null, because equals
     * is called on it.
     */
    private static SourceSelection getAeroSource(SourceSelection selection, String sourceType) {
        if (selection == null) {
            return null;
        }
        if (sourceType.equals(selection.sourceType)) {
            return selection;
        }
        return selection.aeroSourcesByType.get(sourceType);
    }

    /**
     * Returns true as soon as one non-null channel holds at least one sample. A null list, null
     * entries and empty stores all count as no samples.
     */
    private static boolean hasLiveSamples(List<StatsDisplayPanelBE.DataChannel> channels) {
        if (channels == null) {
            return false;
        }
        for (StatsDisplayPanelBE.DataChannel ch : channels) {
            if (ch != null && ch.getStore().getSampleCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds 8 per list entry plus each channel's sample count capped at 64. Example: three channels
     * with 10, 100 and 0 samples give 24 + 10 + 64 + 0 = 98.
     */
    private static int selectionSignalScore(SourceSelection selection) {
        if (selection == null || selection.channels == null) {
            return 0;
        }
        int score = selection.channels.size() * 8;
        for (StatsDisplayPanelBE.DataChannel ch : selection.channels) {
            if (ch != null) {
                score += Math.min(64, ch.getStore().getSampleCount());
            }
        }
        return score;
    }

    /**
     * A preferred source id from the panel settings wins outright when some selection carries that
     * exact id. Otherwise the highest total score wins, and on a tie the earliest selection stays
     * because the comparison is strict.
     */
    private static SourceSelection chooseAeroAuthority(StatsDisplayPanelBE be, List<SourceSelection> originals) {
        if (originals == null || originals.isEmpty()) {
            return null;
        }

        String preferredSourceId = be.getSettings().getPreferredSourceId();
        if (preferredSourceId != null && !preferredSourceId.isBlank()) {
            for (SourceSelection sel : originals) {
                if (preferredSourceId.equals(sel.sourceId)) {
                    return sel;
                }
            }
        }

        SourceSelection best = null;
        // Because of the null check below, the first selection is always taken even if later
        // arithmetic made its score very low.
        int bestScore = Integer.MIN_VALUE;
        for (SourceSelection sel : originals) {
            int score = selectionSignalScore(sel);
            // The type weight usually dominates. A Gimbal Sensor with no channels scores 600. A
            // live Velocity Sensor with two channels of 64+ samples scores 16 + 128 + 120 + 420 =
            // 684 and beats it.
            score += aeroAuthorityWeight(sel.sourceType);
            if (sel.live) {
                score += 120;
            }
            if (best == null || score > bestScore) {
                best = sel;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The comparison is strict, so a tie keeps the current selection. A null current scores
     * Integer.MIN_VALUE, so any non-null candidate replaces it. A null candidate never does.
     */
    private static boolean isBetterAeroCandidate(SourceSelection authority, SourceSelection candidate,
                                                 SourceSelection current) {
        int candidateScore = aeroCandidateScore(authority, candidate);
        int currentScore = aeroCandidateScore(authority, current);
        return candidateScore > currentScore;
    }

    /**
     * Starts from the signal score and adds 120 when live. When both positions are known, it
     * subtracts the squared distance to the authority, capped at 400, and adds 200 for the same
     * source id. Example: a candidate 10 blocks away loses 100; one 20 or more blocks away loses
     * the full 400.
     */
    private static int aeroCandidateScore(SourceSelection authority, SourceSelection candidate) {
        if (candidate == null) {
            return Integer.MIN_VALUE;
        }
        int score = selectionSignalScore(candidate);
        if (candidate.live) {
            score += 120;
        }
        if (authority != null && authority.sourcePos != null && candidate.sourcePos != null) {
            // The penalty is capped before the cast, so the subtracted value always fits in an
            // int. When both positions are present, authority.sourceId must not be null.
            score -= (int) Math.min(400.0, authority.sourcePos.distSqr(candidate.sourcePos));
            if (authority.sourceId.equals(candidate.sourceId)) {
                score += 200;
            }
        }
        return score;
    }

    /**
     * A null type or an unlisted type adds nothing, so only the signal score and the live bonus
     * rank such sources.
     */
    private static int aeroAuthorityWeight(String sourceType) {
        if (sourceType == null) {
            return 0;
        }
        return switch (sourceType) {
            case "Gimbal Sensor" -> 600;
            case "Velocity Sensor" -> 420;
            case "Navigation Table", "Docking Connector", "Steering Wheel" -> 260;
            case "Contraption Info" -> 220;
            default -> 0;
        };
    }

    /**
     * Fills the whole image with the graph background and then draws a 2-pixel border, so every
     * layout and message starts from the same frame.
     */
    private static void drawTextureChrome(NativeImage image, DisplayTheme theme) {
        int w = image.getWidth();
        int h = image.getHeight();
        TextureGraphRenderer.fillRect(image, 0, 0, w, h, theme.graphBg);
        TextureGraphRenderer.drawBorder(image, 0, 0, w, h, 2, theme.border);

        if (theme == DisplayTheme.CREATE) {
            // The inset scales with width. For w = 128 it is max(3, 2) + 2 = 5, and for w = 256 it
            // is 4 + 2 = 6.
            int inset = Math.max(3, w / 64) + 2;
            CreateThemeDecorator.decorate(image, theme.graphBg, inset, inset, w - inset * 2, h - inset * 2);
        }
    }

    // ── Battle Tactical V2 ──────────────────────────────────────────────────

    /**
     * Frame-to-frame memory for one panel. observerHp is keyed by packed observer position plus
     * name, or by name alone. lastTouchedTick lets the sweep drop panels that have stopped
     * rendering.
     */
    private static final class BattleTacticalV2SmoothingState {
        final java.util.Map<String, Float> observerHp = new java.util.HashMap<>();

        /**
         * A negative value means there is no earlier sample. battleTacticalV2Smooth then returns
         * the target as it is.
         */
        float globalHp = -1f;

        /**
         * Empty means no hero card yet, so the hero bonus is skipped on the first resolve.
         */
        String lastHeroKey = "";

        long lastTouchedTick;
    }

    // Per-panel smoothing state, swept periodically for panels no longer rendered.
    private static final Map<BlockPos, BattleTacticalV2SmoothingState> BATTLE_TACTICAL_V2_SMOOTHING = new HashMap<>();

    /**
     * Each smoothing step moves 45% of the way to the target. Example: previous 80 and target 40
     * give 80 - 18 = 62.
     */
    private static final float BATTLE_TACTICAL_V2_LERP = 0.45f;

    private static final long BATTLE_TACTICAL_V2_SMOOTHING_TTL_TICKS = 600L;

    /**
     * One timestamp for all panels, so at most one sweep runs per 200-tick window, whichever panel
     * triggers it.
     */
    private static long battleTacticalV2LastSweep = 0L;

    /**
     * Per-panel GUI texture. width, height and sourceId record what the image was built for, and
     * lastBakedTick set to Long.MIN_VALUE means it has never been baked.
     */
    private final static class BattleTacticalV2GuiCache {
        NativeImage image;
        DynamicTexture texture;
        ResourceLocation textureId;
        int width;
        int height;
        String sourceId;
        long lastBakedTick;

        /**
         * Releases the registered id, then closes the texture. Each step swallows its own error,
         * so the fields are still cleared. Setting width and height to -1 means a later request
         * with a positive size cannot match this cache.
         */
        void dispose() {
            if (textureId != null) {
                try { Minecraft.getInstance().getTextureManager().release(textureId); } catch (Throwable ignored) {}
            }
            if (texture != null) {
                try { texture.close(); } catch (Throwable ignored) {}
            }
            image = null;
            texture = null;
            textureId = null;
            width = -1;
            height = -1;
            lastBakedTick = Long.MIN_VALUE;
        }
    }

    /**
     * One entry per panel. An entry is disposed and replaced when the requested size or source
     * changes.
     */
    private static final java.util.Map<BlockPos, BattleTacticalV2GuiCache> BATTLE_TACTICAL_V2_GUI_CACHE = new java.util.HashMap<>();

    /**
     * Mid-width layout: a header with the sensor count and a freshness dot, up to three observer
     * rows, and a "+N more" footer when cards are hidden.
     */
    private static void renderBattleTacticalV2Strip(NativeImage img, int w, int h,
                                                    BattleTacticalV2Readout readout,
                                                    DisplayTheme theme, long gameTime) {
        // Padding grows with width, for example 144 / 48 = 3 pixels.
        int pad = Math.max(2, w / 48);
        int headerH = 10;

        // ── Header ──
        TextureGraphRenderer.fillRect(img, pad, pad, w - pad * 2, headerH,
                TextureGraphRenderer.withAlpha(theme.bg, 200));
        BitmapFont.drawString(img, "BATTLE TAC", pad + 2, pad + 2, theme.text, 1);

        String headerStats = readout.cards.size() + " SNS";
        int fresh = DANGER_RED;
        if (readout.freshnessTicks <= 40L) fresh = SAFE_ORANGE;
        else if (readout.freshnessTicks <= 200L) fresh = ALERT_AMBER;
        // The freshness square sits just inside the right padding. The count text is right-aligned
        // 2 pixels to its left.
        int freshX = w - pad - 4;
        TextureGraphRenderer.fillRect(img, freshX, pad + 3, 3, 3, fresh);
        BitmapFont.drawRight(img, headerStats, freshX - 2, pad + 2, theme.dim, 1);

        // ── Observer rows ──
        int rowTop = pad + headerH + 2;
        // Footer space is reserved only when there are more than three cards, because at most
        // three rows are drawn.
        int footerH = readout.cards.size() > 3 ? 9 : 0;
        int availH = Math.max(0, h - rowTop - pad - footerH);
        int maxRows = Math.min(readout.cards.size(), 3);
        // With fewer than 10 usable pixels, only the header is drawn.
        if (maxRows <= 0 || availH < 10) return;

        int rowGap = 1;
        // Row height is clamped to 10–16 pixels. Example: h = 96, pad = 3, four cards gives rowTop
        // 15 and footer 9, so availH = 69 and (69 - 2) / 3 = 22, which is capped at 16.
        int rowH = Math.max(10, Math.min(16, (availH - rowGap * (maxRows - 1)) / maxRows));

        for (int i = 0; i < maxRows; i++) {
            BattleTacticalV2Card card = readout.cards.get(i);
            int rowY = rowTop + i * (rowH + rowGap);

            // Row background
            TextureGraphRenderer.fillRect(img, pad, rowY, w - pad * 2, rowH,
                    TextureGraphRenderer.withAlpha(theme.bg, 160));
            TextureGraphRenderer.drawBorder(img, pad, rowY, w - pad * 2, rowH, 1, theme.border);

            // Status stripe
            int stripeX = pad + 2;
            int stripeY = rowY + 2;
            int stripeH = rowH - 4;
            int stripeW = 12;
            TextureGraphRenderer.fillRect(img, stripeX, stripeY, stripeW, stripeH,
                    TextureGraphRenderer.withAlpha(card.state.color, 80));
            // The chip is centered in the 12-pixel stripe. (stripeH - 5) / 2 treats the text as 5
            // pixels tall.
            BitmapFont.drawCentered(img, battleTacticalV2CategoryChip(card.category),
                    stripeX, stripeY + (stripeH - 5) / 2, stripeW, card.state.color, 1);

            // Name + HP%
            int nameX = stripeX + stripeW + 3;
            String hpStr = (int) Math.round(card.healthPercent) + "%";
            int hpStrW = BitmapFont.measureString(hpStr, 1) + 4;
            // Keeps 52 pixels clear beyond the HP text. The name is then cut to about budget / 4
            // characters, with at least 3 kept.
            int nameBudget = Math.max(8, w - pad - hpStrW - nameX - 52);
            int approxCharWidth = 4;
            BitmapFont.drawString(img, truncate(card.name, Math.max(3, nameBudget / approxCharWidth)),
                    nameX, rowY + 2, theme.text, 1);

            // HP bar
            int barH = Math.max(3, rowH / 3);
            int barY = rowY + rowH - barH - 2;
            int barX = nameX;
            // The bar runs from the name column to just before the HP text. It is skipped when 4
            // pixels or less remain.
            int barW = w - pad - hpStrW - barX;
            if (barW > 4) {
                TextureGraphRenderer.fillRect(img, barX, barY, barW, barH,
                        TextureGraphRenderer.withAlpha(theme.bg, 220));
                TextureGraphRenderer.drawBorder(img, barX, barY, barW, barH, 1, theme.border);
                // Health is clamped to 0–100 and then scaled to the inner width. Example: barW 62
                // at 50% fills 30 pixels.
                int sParts = Math.max(0, Math.min(barW - 2,
                        Math.round((float)(Math.max(0, Math.min(100, card.healthPercent)) / 100.0)
                                * (barW - 2))));
                if (sParts > 0) {
                    TextureGraphRenderer.fillRect(img, barX + 1, barY + 1, sParts, barH - 2,
                            TextureGraphRenderer.withAlpha(card.state.color,
                                    battleTacticalV2PulseAlpha(card.state, gameTime)));
                }
            }

            // HP % text right
            BitmapFont.drawRight(img, hpStr, w - pad - 2, rowY + (rowH - 5) / 2,
                    card.state.color, 1);
        }

        // Overflow indicator
        if (footerH > 0) {
            // Counts the cards that had no row.
            String overflow = "+" + (readout.cards.size() - maxRows) + " more";
            BitmapFont.drawString(img, overflow, pad + 2, h - pad - 7, theme.dim, 1);
        }
    }

    /**
     * A negative previous value has no history, so the result snaps to the target. Otherwise it
     * eases by the lerp factor.
     */
    private static double battleTacticalV2Smooth(float previous, double target) {
        if (previous < 0f)
            return target;
        return previous + (target - previous) * BATTLE_TACTICAL_V2_LERP;
    }

    /**
     * Only CRITICAL pulses. The cycle is 40 ticks and alpha runs from 170 to 255. Example:
     * gameTime 10 gives phase 0.25 and sin 1, so alpha is 255; gameTime 30 gives alpha 170.
     */
    private static int battleTacticalV2PulseAlpha(BattleTacticalV2State state, long gameTime) {
        if (state != BattleTacticalV2State.CRITICAL)
            return 255;
        double phase = (gameTime % 40L) / 40.0;
        double pulse = (Math.sin(phase * Math.PI * 2.0) + 1.0) * 0.5;
        return (int) (170 + pulse * 85);
    }

    /**
     * Public bake entry. The frame is drawn first, so even the message screens have a background.
     * A null readout and an empty card list show different messages.
     */
    public static void renderBattleTacticalV2Texture(NativeImage img, StatsDisplayPanelBE be, String sourceId,
                                                     DisplayTheme theme, long gameTime) {
        drawTextureChrome(img, theme);
        int w = img.getWidth();
        int h = img.getHeight();

        BattleTacticalV2Readout readout = resolveBattleTacticalV2Readout(be, sourceId, gameTime);
        if (readout == null) {
            BitmapFont.drawCentered(img, "Waiting for", 0, h / 2 - 10, w, theme.dim, 1);
            BitmapFont.drawCentered(img, "battle feed", 0, h / 2 + 2, w, theme.dim, 1);
            return;
        }
        if (readout.cards.isEmpty()) {
            BitmapFont.drawCentered(img, "No linked", 0, h / 2 - 10, w, theme.dim, 1);
            BitmapFont.drawCentered(img, "sensors", 0, h / 2 + 2, w, theme.dim, 1);
            return;
        }

        // Layout picked by panel width
        if (w <= 96) {
            renderBattleTacticalV2Micro(img, w, h, readout, theme, gameTime);
        } else if (w <= 192) {
            renderBattleTacticalV2Strip(img, w, h, readout, theme, gameTime);
        } else {
            renderBattleTacticalV2Scene(img, w, h, readout, theme, gameTime);
        }

        // Keep voxel snapshots of every linked observer up to date
        if (readout.cards != null && !readout.cards.isEmpty()) {
            for (BattleTacticalV2Card card : readout.cards) {
                if (card.observerPos == null) continue;
                ClientObserverVoxelCache.ensureFresh(card.observerPos);
            }
        }
    }

    private static void renderBattleTacticalV2Gui(GuiGraphics g, int x, int y, int width, int height,
                                                  StatsDisplayPanelBE be, String sourceId,
                                                  DisplayTheme theme, long gameTime) {
        if (width <= 0 || height <= 0) return;

        BlockPos pos = be.getBlockPos();
        BattleTacticalV2GuiCache cache = BATTLE_TACTICAL_V2_GUI_CACHE.get(pos);
        // A null source is turned into "" so the comparison below and the stored key never hit
        // null.
        String key = sourceId == null ? "" : sourceId;

        // Drop the cached texture when the size or the source changed
        if (cache != null && (cache.width != width || cache.height != height
                || !key.equals(cache.sourceId == null ? "" : cache.sourceId))) {
            cache.dispose();
            cache = null;
        }

        if (cache == null) {
            cache = new BattleTacticalV2GuiCache();
            try {
                // If any step fails, the partial cache is disposed and nothing is stored or drawn.
                // The next call tries again from scratch.
                cache.image = new NativeImage(width, height, true);
                cache.texture = new DynamicTexture(cache.image);
                cache.texture.setFilter(false, false);
                // The texture path comes from the absolute value of the packed block position, so
                // each panel position gets its own path.
                cache.textureId = ResourceLocation.fromNamespaceAndPath("create_stats",
                        "battle_tactical_v2_gui/" + Math.abs(pos.asLong()));
                Minecraft.getInstance().getTextureManager().register(cache.textureId, cache.texture);
                cache.width = width;
                cache.height = height;
                cache.sourceId = key;
                cache.lastBakedTick = Long.MIN_VALUE;
                // Stores an immutable copy of the position, so a mutable BlockPos changed later
                // cannot alter the map key.
                BATTLE_TACTICAL_V2_GUI_CACHE.put(pos.immutable(), cache);
            } catch (Throwable t) {
                cache.dispose();
                return;
            }
        }

        // Re-bake at most every 5 ticks; a fresh cache is baked at once
        if ((cache.lastBakedTick == Long.MIN_VALUE || gameTime - cache.lastBakedTick >= 5L)
                && cache.image != null && cache.texture != null) {
            try {
                renderBattleTacticalV2Texture(cache.image, be, key, theme, gameTime);
                // Pushes the new pixels to the GPU copy. If baking or uploading throws,
                // lastBakedTick stays unchanged, so the next frame retries.
                cache.texture.upload();
                cache.lastBakedTick = gameTime;
            } catch (Throwable ignored) {}
        }

        if (cache.textureId != null) {
            // Draws the whole texture at 1:1 scale, because the texture size always equals the
            // requested width and height.
            g.blit(cache.textureId, x, y, 0.0F, 0.0F, width, height, width, height);
        }
    }

    /**
     * Narrow layout: card 0 is the hero with its name, HP and bar. The rest appear as colored
     * dots, then a freshness corner dot.
     */
    private static void renderBattleTacticalV2Micro(NativeImage img, int w, int h,
                                                    BattleTacticalV2Readout readout,
                                                    DisplayTheme theme, long gameTime) {
        BattleTacticalV2Card hero = readout.cards.get(0);
        int padX = Math.max(2, w / 32);
        int padY = Math.max(2, h / 16);

        // Name + HP%
        BitmapFont.drawString(img, truncate(hero.name, Math.max(4, (w - padX * 2 - 18) / 4)),
                padX, padY, theme.text, 1);
        BitmapFont.drawRight(img, Math.round(hero.healthPercent) + "%", w - padX, padY, hero.state.color, 1);

        // HP bar
        int barH = Math.max(4, h / 9);
        int barY = padY + 10;
        int barX = padX;
        int barW = w - padX * 2;
        TextureGraphRenderer.fillRect(img, barX, barY, barW, barH,
                TextureGraphRenderer.withAlpha(theme.bg, 220));
        TextureGraphRenderer.drawBorder(img, barX, barY, barW, barH, 1, theme.border);
        int filled = Math.max(0, Math.min(barW - 2,
                Math.round((float)(Math.max(0.0, Math.min(100.0, hero.healthPercent)) / 100.0)
                        * (barW - 2))));
        if (filled > 0) {
            TextureGraphRenderer.fillRect(img, barX + 1, barY + 1, filled, barH - 2,
                    TextureGraphRenderer.withAlpha(hero.state.color,
                            battleTacticalV2PulseAlpha(hero.state, gameTime)));
        }

        // Other observers as colored dots
        int listY = barY + barH + 4;
        // The OTHERS or SOLO block is drawn only when 10 pixels fit above the bottom margin.
        if (listY + 10 <= h - 2) {
            int others = readout.cards.size() - 1;
            if (others > 0) {
                BitmapFont.drawString(img, "OTHERS", padX, listY, theme.dim, 1);
                int dotY = listY + 8;
                // Dots sit 5 pixels apart. With w = 96 and padX = 3, at most (96 - 6 + 2) / 5 = 18
                // dots fit, and the rest are shown as a count.
                int dots = Math.min(others, Math.max(1, (w - padX * 2 + 2) / 5));
                for (int i = 0; i < dots; i++) {
                    TextureGraphRenderer.fillRect(img, padX + i * 5, dotY, 3, 3,
                            readout.cards.get(1 + i).state.color);
                }
                if (others > dots) {
                    BitmapFont.drawRight(img, "+" + (others - dots), w - padX, dotY - 1, theme.dim, 1);
                }
            } else {
                BitmapFont.drawString(img, "SOLO", padX, listY, theme.dim, 1);
            }
        }

        // Freshness dot in the bottom-right corner
        int cornerX = w - 4;
        int cornerY = h - 4;
        int fresh = DANGER_RED;
        if (readout.freshnessTicks <= 40L) fresh = SAFE_ORANGE;
        else if (readout.freshnessTicks <= 200L) fresh = ALERT_AMBER;
        // Draws a 2×2 square at (w - 6, h - 6) using the same freshness thresholds as the strip
        // header.
        TextureGraphRenderer.fillRect(img, cornerX - 2, cornerY - 2, 2, 2, fresh);
    }

    /**
     * Top-level entry: draws the whole panel into the image and returns early, with only the
     * header drawn, when too little height remains for content.
     */
    private static void renderBattleTacticalV2Scene(NativeImage image, int width, int height,
                                                    BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        // Margin scales with width but never drops below 3 pixels; a 256-wide image gets 256 / 64
        // = 4.
        int margin = Math.max(3, width / 64);
        BattleTacticalV2State global = battleStateForIntegrity(readout.globalIntegrity);
        boolean any_critical = false;
        boolean any_weapon = false;
        // One pass over the cards: any critical card later triggers the alarm border, and any
        // weapon detection reserves the bottom dock.
        for (var _c : readout.cards) {
            if (_c.state == BattleTacticalV2State.CRITICAL) any_critical = true;
            if (_c.weaponDetected) any_weapon = true;
        }

        // Console backdrop + scanline sweep.
        battleConsoleBackdrop(image, margin, margin, width - margin * 2, height - margin * 2, theme, ticks);

        // ===== Header =====
        int header_h = 14;
        int header_x = margin;
        int header_y = margin;
        int header_w = width - margin * 2;
        // Header band is a fixed 14 pixels tall whatever the image size.
        fillRect(image, header_x, header_y, header_w, header_h, withAlpha(theme.bg, 215));
        drawBorder(image, header_x, header_y, header_w, header_h, 1, theme.border);
        // Sensor scan line sweeping the header
        int sink = (int) ((ticks * 2L) % Math.max(1, header_w - 2));
        fillRect(image, header_x + 1 + sink, header_y + 1, 2, header_h - 2, withAlpha(theme.accent, 55));
        BitmapFont.drawString(image, "BATTLE TACTICAL", header_x + 4, header_y + 4, theme.text, 1);
        int global_dot;
        // Thresholds are inclusive: 40 ticks still gets the first color (the same value as
        // NOMINAL), 41 through 200 the WARNING value, anything older the CRITICAL value.
        if (readout.freshnessTicks <= 40L) global_dot = SAFE_ORANGE;
        else if (readout.freshnessTicks <= 200L) global_dot = ALERT_AMBER;
        else global_dot = DANGER_RED;
        int dot_x = header_x + header_w - 6;
        fillRect(image, dot_x, header_y + 5, 4, 4, global_dot);
        // Counts every card, including those the ladder later cannot fit.
        String counts = readout.cards.size() + " SNS";
        BitmapFont.drawRight(image, counts, dot_x - 4, header_y + 4, theme.dim, 1);

        // ===== Content rect =====
        int content_top = margin + header_h + 3;
        int content_left = margin;
        int content_bottom = height - margin;
        int content_h = content_bottom - content_top;
        // Content starts 3 pixels below the header; e.g. with margin 4 it begins at y 21, and on a
        // 256-high image it ends at 252, giving 231 pixels.
        if (content_h < 24) return;

        // Optional weapon-fire dock at bottom
        int dock_h = any_weapon ? Math.min(20, content_h / 5) : 0;
        int dock_y = content_bottom - dock_h;
        int dock_top = dock_h > 0 ? dock_y - 3 : content_bottom;

        // Composition strip above the dock
        int strip_gap = 3;
        // The strip gets a quarter of what remains above the dock, capped at 28; continuing the
        // example, (229 - 21) / 4 = 52 becomes 28, putting the strip at y 201.
        int strip_h = Math.min(28, Math.max(0, (dock_top - content_top) / 4));
        int strip_y = strip_h > 0 ? dock_top - strip_h : dock_top;
        int strip_top = strip_y;

        // The upper area ends one gap above the strip, or at the dock line if there is no strip;
        // in the example it spans 21 to 198, so upper_h is 177.
        int upper_bottom = strip_h > 0 ? strip_top - strip_gap : dock_top;
        int upper_h = upper_bottom - content_top;
        if (upper_h < 20) return;

        // Stacks when the panel is narrower than 1.25 times the upper height; 256 against 177 * 5
        // / 4 = 221 keeps the side-by-side layout.
        boolean stacked = width < upper_h * 5 / 4;
        if (stacked) {
            // Gauge panel on top, ladder beneath.
            int gauge_panel_h = Math.min(upper_h / 2, width - margin * 2);
            int gauge_panel_x = content_left;
            int gauge_panel_y = content_top;
            int gauge_panel_w = width - margin * 2;
            int gp_inner = battlePanel(image, gauge_panel_x, gauge_panel_y, gauge_panel_w, gauge_panel_h, "INTEGRITY", theme);
            // Usable gauge height runs from the panel's content top (below its title) to its
            // bottom, minus one strip gap.
            int gp_h = gauge_panel_y + gauge_panel_h - strip_gap - gp_inner;
            // Radius fits both half the panel width and half the usable height with padding, but
            // is never below 12 even if that overflows a small panel.
            int gauge_r = Math.max(12, Math.min(gauge_panel_w / 2 - 6, gp_h / 2 - 4));
            renderBattleIntegrityGauge(image, width / 2, gp_inner + gp_h / 2, gauge_r,
                    readout, global, theme, ticks);
            int ladder_y = gauge_panel_y + gauge_panel_h + strip_gap;
            int ladder_h = upper_bottom - ladder_y;
            // The ladder is skipped when fewer than 18 pixels are left, which is not enough for
            // its title and one row.
            if (ladder_h >= 18) {
                renderBattleTacticalV2Ladder(image, margin, ladder_y,
                        width - margin * 2, ladder_h, readout, theme, ticks);
            }
        } else {
            // Left column is two fifths of the inner width, capped at the upper height plus 12 so
            // the gauge column stays near square, and at least 56; in the example min(99, 189)
            // gives 99.
            int left_w = Math.max(56, Math.min((width - margin * 2) * 2 / 5, upper_h + 12));
            int gauge_x = margin;
            int gauge_y = content_top;
            int gp_inner = battlePanel(image, gauge_x, gauge_y, left_w, upper_h, "INTEGRITY", theme);
            // Same height rule as the stacked case, measured inside the full-height left panel.
            int gp_h = gauge_y + upper_h - strip_gap - gp_inner;
            int gauge_r = Math.max(12, Math.min(left_w / 2 - 6, gp_h / 2 - 4));
            renderBattleIntegrityGauge(image, margin + left_w / 2, gp_inner + gp_h / 2, gauge_r,
                    readout, global, theme, ticks);
            // The ladder fills everything right of the gauge column after a 4-pixel gap, up to the
            // right margin.
            int ladder_x = margin + left_w + 4;
            int ladder_w = (width - margin) - ladder_x;
            renderBattleTacticalV2Ladder(image, ladder_x, content_top, ladder_w, upper_h, readout, theme, ticks);
        }

        // Strip
        if (strip_h > 0) {
            renderBattleCompositionStrip(image, margin, strip_y, width - margin * 2, strip_h, readout, theme, ticks);
        }

        // Weapon dock
        if (dock_h > 0) {
            renderBattleTacticalV2WeaponDock(image, margin, dock_y, width - margin * 2, dock_h,
                    readout, theme, ticks);
        }

        // HUD corner brackets framing the operational area.
        int bracket_x = margin;
        // Brackets start one pixel above the content and run to the content bottom, framing gauge,
        // ladder, strip and dock together.
        int bracket_y = content_top - 1;
        int bracket_w = width - margin * 2;
        int bracket_h = content_bottom - bracket_y;
        battleConsoleCornerBrackets(image, bracket_x, bracket_y, bracket_w, bracket_h,
                withAlpha(theme.accent, 150));

        // Critical alarm flash on outer border.
        if (any_critical || global == BattleTacticalV2State.CRITICAL) {
            // The pulse alpha for CRITICAL is used both when any card is critical and when the
            // global integrity is; the border sits one pixel outside the margin so it does not
            // overwrite the content frame.
            int alpha = battleTacticalV2PulseAlpha(BattleTacticalV2State.CRITICAL, ticks);
            int red = withAlpha(DANGER_RED, alpha);
            drawBorder(image, margin - 1, margin - 1, width - (margin - 1) * 2,
                    height - (margin - 1) * 2, 1, red);
        }
    }

    /**
     * Strict comparisons: 25.0 is WARNING and 60.0 is NOMINAL, while 24.9 is CRITICAL.
     */
    private static BattleTacticalV2State battleStateForIntegrity(double integrity) {
        if (integrity < 25.0) return BattleTacticalV2State.CRITICAL;
        if (integrity < 60.0) return BattleTacticalV2State.WARNING;
        return BattleTacticalV2State.NOMINAL;
    }

    /**
     * Translucent fill behind the whole console plus one faint line that moves down a pixel per
     * tick and wraps at the panel height.
     */
    private static void battleConsoleBackdrop(NativeImage image, int x, int y, int w, int h,
                                              DisplayTheme theme, long ticks) {
        if (w <= 2 || h <= 2) return;
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 150));
        // Subtle horizontal scanline drifting down the panel.
        int travel = (int) (ticks % Math.max(1, h));
        // Very low alpha so the drifting line only tints whatever is drawn over it.
        int scan = withAlpha(theme.accent, 18);
        drawHLine(image, x, y + travel, w, scan);
    }

    /**
     * Draws a framed sub-panel and returns the y where its content may start: 11 pixels below the
     * top when a title is printed, 2 when the title is null or empty.
     */
    private static int battlePanel(NativeImage image, int x, int y, int w, int h, String title, DisplayTheme theme) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 185));
        drawBorder(image, x, y, w, h, 1, theme.border);
        if (title != null && !title.isEmpty()) {
            BitmapFont.drawString(image, title, x + 3, y + 2, theme.dim, 1);
            return y + 11;
        }
        return y + 2;
    }

    /**
     * Draws only the four L-shaped corners; panels under 12 pixels in either direction get none.
     */
    private static void battleConsoleCornerBrackets(NativeImage image, int x, int y, int w, int h, int color) {
        if (w < 12 || h < 12) return;
        // Arm length is a quarter of the shorter side, capped at 8, so a 20-pixel-tall frame gets
        // 5-pixel arms.
        int len = Math.min(8, Math.min(w, h) / 4);
        // top-left
        drawHLine(image, x, y, len, color);
        drawVLine(image, x, y, len, color);
        // top-right
        drawHLine(image, x + w - len, y, len, color);
        drawVLine(image, x + w - 1, y, len, color);
        // bottom-left
        drawHLine(image, x, y + h - 1, len, color);
        drawVLine(image, x, y + h - len, len, color);
        // bottom-right
        drawHLine(image, x + w - len, y + h - 1, len, color);
        drawVLine(image, x + w - 1, y + h - len, len, color);
    }

    /**
     * Fills a ring segment by testing every pixel in the bounding square; angles start at the top
     * and grow clockwise on screen, and sweep_deg is the arc length, not an end angle.
     */
    private static void battleArc(NativeImage image, int cx, int cy, int inner, int outer,
                                  double start_deg, double sweep_deg, int color) {
        // A zero or negative sweep draws nothing, which is how a 0% gauge leaves its active arc
        // empty.
        if (outer <= 0 || sweep_deg <= 0) return;
        int image_w = image.getWidth();
        int image_h = image.getHeight();
        for (int py = cy - outer; py <= cy + outer; py++) {
            if (py < 0 || py >= image_h) continue;
            for (int px = cx - outer; px <= cx + outer; px++) {
                if (px < 0 || px >= image_w) continue;
                int dx = px - cx;
                int dy = py - cy;
                double r = Math.sqrt(dx * dx + dy * dy);
                // Half-pixel tolerance on both radii keeps thin rings from breaking up into gaps.
                if (r < inner - 0.5 || r > outer + 0.5) continue;
                // atan2(dx, -dy) places 0 degrees straight up: a pixel to the right of center
                // gives 90 and one below gives 180.
                double angle = Math.toDegrees(Math.atan2(dx, -dy));
                if (angle < 0) angle += 360.0;
                // Normalizes the offset from the start into 0..360 so starts below zero work; with
                // start -16 and sweep 26, a pixel at 350 degrees gives diff 6 and is drawn.
                double diff = ((angle - start_deg) % 360.0 + 360.0) % 360.0;
                if (diff <= sweep_deg) {
                    TextureGraphRenderer.setPixelBlended(image, px, py, color);
                }
            }
        }
    }

    /**
     * Draws the circular integrity dial: track, glow ring, active arc, tick marks, radar sweep,
     * hub, percentage and state name, in that painting order.
     */
    private static void renderBattleIntegrityGauge(NativeImage image, int cx, int cy, int r,
                                                   BattleTacticalV2Readout readout,
                                                   BattleTacticalV2State global,
                                                   DisplayTheme theme, long ticks) {
        // Clamping keeps the arc within one turn and the printed percentage within 0..100 even for
        // out-of-range readouts.
        double value = Math.max(0.0, Math.min(100.0, readout.globalIntegrity));
        int color = global.color;
        int thickness = Math.max(3, r / 5);
        // Ring thickness is a fifth of the radius, at least 3; with r 40 the ring spans 32 to 40.
        int inner = Math.max(3, r - thickness);

        // Background arc (subdued track)
        battleArc(image, cx, cy, inner, r, 0.0, 360.0, withAlpha(theme.border, 110));
        // Outer glow ring; pulses when critical
        battleArc(image, cx, cy, r, r + 2, 0.0, 360.0,
                withAlpha(color, global == BattleTacticalV2State.CRITICAL ? battleTacticalV2PulseAlpha(global, ticks) / 4 : 30));
        // Active arc
        double endDeg = 360.0 * (value / 100.0);
        // Active arc runs clockwise from the top; 75% gives endDeg 270, ending at the left side.
        battleArc(image, cx, cy, inner, r, 0.0, endDeg, withAlpha(color, 235));
        // Bright leading tick
        if (endDeg > 2.0) {
            // A 6-degree brightened segment ending at the arc's tip; its start is clamped at 0, so
            // very short arcs get the highlight from the top.
            battleArc(image, cx, cy, inner, r, Math.max(0, endDeg - 6.0), 6.0, withAlpha(brighten(color, 1.4f), 255));
        }

        // Major ticks every 30 deg
        int tick_color = withAlpha(theme.dim, 150);
        // Twelve marks, one per 30 degrees, each running from just outside the ring to 2 pixels
        // inside its outer edge, using the same top-zero clockwise convention as battleArc.
        for (int i = 0; i < 12; i++) {
            double anDeg = i * 30.0;
            double anRad = Math.toRadians(anDeg);
            double sx = Math.sin(anRad);
            double sy = Math.cos(anRad);
            int x0 = cx + (int) Math.round(sx * (r + 1));
            int y0 = cy - (int) Math.round(sy * (r + 1));
            int x1 = cx + (int) Math.round(sx * (r - 2));
            int y1 = cy - (int) Math.round(sy * (r - 2));
            TextureGraphRenderer.drawLine(image, x0, y0, x1, y1, tick_color);
        }
        // Radar sweep wedge
        double sweep_deg = (ticks * 5L) % 360L;
        // The sweep turns 5 degrees per tick, one full turn every 72 ticks.
        double sweep_rad = Math.toRadians(sweep_deg);
        double sweep_x = Math.sin(sweep_rad);
        double sweep_y = Math.cos(sweep_rad);
        int line_len = inner - 1;
        int nx = cx + (int) Math.round(sweep_x * line_len);
        int ny = cy - (int) Math.round(sweep_y * line_len);
        // Faint wedge trailing the sweep line
        battleArc(image, cx, cy, 1, inner - 1, sweep_deg - 26.0, 26.0, withAlpha(theme.accent, 32));
        // The trailing wedge drawn just above covers the 26 degrees behind this line and stays
        // inside the inner radius, off the colored ring.
        TextureGraphRenderer.drawLineAA(image, cx, cy, nx, ny, withAlpha(theme.accent, 200));
        // Hub
        TextureGraphRenderer.fillCircle(image, cx, cy, Math.max(1, r / 12), withAlpha(theme.accent, 220));

        // Numeric readout (centered)
        String pct = ((int) Math.round(value)) + "%";
        // Uses double-size text only when the inner radius is at least 18 and the string fits the
        // inner diameter with 4 pixels spare.
        int text_scale = inner >= 18 && BitmapFont.measureString(pct, 2) <= inner * 2 - 4 ? 2 : 1;
        BitmapFont.drawCentered(image, pct, cx - inner, cy - BitmapFont.textHeight(text_scale), inner * 2, color, text_scale);

        // Severity micro-label below
        String micro = global.name();
        // The state name is printed under the percentage and fades with the same pulse alpha used
        // elsewhere for that state.
        BitmapFont.drawCentered(image, micro, cx - inner, cy + 2, inner * 2,
                withAlpha(color, battleTacticalV2PulseAlpha(global, ticks)), 1);
    }

    /**
     * Summarizes block counts from every card's observer voxel map as a three-part proportional
     * bar with a stable/missing/new tally.
     */
    private static void renderBattleCompositionStrip(NativeImage image, int x, int y, int w, int h,
                                                     BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 170));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "STRUCTURE", x + 3, y + 2, theme.dim, 1);

        long total_present = 0;
        long total_missing = 0;
        long total_new = 0;
        boolean any = false;
        // Cards without an observer position, or with no cached map, are skipped; any records
        // whether at least one map contributed.
        for (var _c : readout.cards) {
            if (_c.observerPos == null) continue;
            DamageObserverVoxelMap _m = ClientObserverVoxelCache.get(_c.observerPos);
            if (_m == null) continue;
            total_present += _m.presentCount();
            total_missing += _m.missingCount();
            total_new += _m.newCount();
            any = true;
        }
        // Stable blocks are present blocks that are not new, floored at zero so a new count larger
        // than present cannot go negative.
        long total_stable = Math.max(0, total_present - total_new);
        long grand = total_stable + total_missing + total_new;
        int inner_x = x + 3;
        int inner_y = y + 11;
        int inner_w = w - 6;
        int inner_h = Math.max(4, h - 14);
        if (inner_w < 8 || inner_h < 3) return;
        // Shows a placeholder when no map was found or all counts are zero, which also keeps the
        // divisions below from dividing by zero.
        if (!any || grand <= 0L) {
            fillRect(image, inner_x, inner_y, inner_w, inner_h, withAlpha(theme.bg, 200));
            BitmapFont.drawCentered(image, "NO STRUCTURE DATA", inner_x, inner_y + (inner_h - 5) / 2,
                    inner_w, theme.dim, 1);
            return;
        }
        fillRect(image, inner_x, inner_y, inner_w, inner_h, withAlpha(theme.bg, 210));
        int sx = inner_x;
        // Long arithmetic avoids int overflow on large counts; widths truncate, e.g. counts 1/1/1
        // over 100 pixels give 33 and 33.
        int sw = (int) (inner_w * total_stable / grand);
        int mw = (int) (inner_w * total_missing / grand);
        // New takes the remainder so the three segments always fill the bar exactly: 100 - 33 - 33
        // = 34 in the example above.
        int nw = inner_w - sw - mw;
        if (sw > 0) { fillRect(image, sx, inner_y, sw, inner_h, SAFE_ORANGE); sx += sw; }
        if (mw > 0) { fillRect(image, sx, inner_y, mw, inner_h, DANGER_RED); sx += mw; }
        if (nw > 0) { fillRect(image, sx, inner_y, nw, inner_h, theme.accent); }
        // Scanline within bar
        int scan = (int) ((ticks * 3L) % Math.max(1, inner_w));
        // A bright one-pixel line crosses the bar at 3 pixels per tick, wrapping at the bar width.
        fillRect(image, inner_x + scan, inner_y, 1, inner_h, withAlpha(0xFFFFFFFF, 70));
        drawBorder(image, inner_x, inner_y, inner_w, inner_h, 1, theme.border);
        // Tally is stable/missing/new in the same left-to-right order as the bar segments.
        String tally = total_stable + "/" + total_missing + "/" + total_new;
        BitmapFont.drawRight(image, tally, x + w - 4, y + 2, theme.dim, 1);
    }

    /**
     * Lists cards top to bottom as 15-pixel rows with a state-tinted category chip, truncated
     * name, percentage and mini health bar, and reports how many did not fit.
     */
    private static void renderBattleTacticalV2Ladder(NativeImage image, int x, int y, int w, int h,
                                                     BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 140));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "SENSORS", x + 3, y + 2, theme.dim, 1);

        int row_h = 15;
        int row_y = y + 11;
        // Rows that fit below the 11-pixel title: (h - 12) / 15, so a 177-pixel ladder shows 11
        // rows.
        int max_rows = Math.max(0, (h - 13 + 1) / row_h);
        int rows = Math.min(max_rows, readout.cards.size());
        for (int i = 0; i < rows; i++) {
            BattleTacticalV2Card card = readout.cards.get(i);
            int row_top = row_y + i * row_h;
            // Each row box is 14 pixels tall, leaving a one-pixel gap before the next row.
            fillRect(image, x + 2, row_top, w - 4, row_h - 1, withAlpha(theme.bg, 180));
            drawBorder(image, x + 2, row_top, w - 4, row_h - 1, 1, theme.border);
            // Category chip tinted by state
            int dot_x = x + 4;
            int dot_y = row_top + 2;
            fillRect(image, dot_x, dot_y, 12, 10, withAlpha(card.state.color, 90));
            // The chip box is fixed at 12 by 10 pixels, and the text returned for the category is
            // centered in it.
            String chip = battleTacticalV2CategoryChip(card.category);
            BitmapFont.drawCentered(image, chip, dot_x, dot_y + 2, 12, card.state.color, 1);
            // Name + health micro-bar
            int name_x = dot_x + 12 + 3;
            String pct = ((int) Math.round(card.healthPercent)) + "%";
            int pct_w = BitmapFont.measureString(pct, 1);
            // Name space is what remains after the chip, the percentage text and padding.
            int name_w = w - 4 - pct_w - 6 - (name_x - x);
            // The character cap passed to truncate is a quarter of that width in pixels, never
            // below 3.
            int cap = Math.max(3, name_w / 4);
            String label = truncate(card.name, cap);
            BitmapFont.drawString(image, label, name_x, row_top + 2, theme.text, 1);
            BitmapFont.drawRight(image, pct, x + w - 5, row_top + 2, card.state.color, 1);
            // Mini health bar
            int bar_y = row_top + (row_h - 1) - 3 - 2;
            int bar_x = name_x;
            int bar_w = (x + w - 5) - bar_x;
            if (bar_w > 4) {
                fillRect(image, bar_x, bar_y, bar_w, 3, withAlpha(theme.bg, 220));
                // Fill is the clamped health share of the bar's inner width; 50% of a 42-pixel bar
                // gives 20 lit pixels, kept within 0 and bar_w - 2.
                int fill = Math.max(0, Math.min(bar_w - 2,
                        Math.round((float) (Math.max(0, Math.min(100, card.healthPercent)) / 100.0) * (bar_w - 2))));
                if (fill > 0) fillRect(image, bar_x + 1, bar_y + 1, fill, 1,
                        withAlpha(card.state.color, battleTacticalV2PulseAlpha(card.state, ticks)));
            }
        }
        // Cards beyond the visible rows are counted in a "+N" label at the bottom-right corner.
        if (readout.cards.size() > rows) {
            int remain = readout.cards.size() - rows;
            BitmapFont.drawRight(image, "+" + remain, x + w - 4, y + h - 8, theme.dim, 1);
        }
    }

    /**
     * Plots the bridge and card anchors on a top-down X/Z map scaled to fit all of them, with each
     * anchor as a state-colored square.
     */
    private static void renderBattleTacticalV2DamageMap(NativeImage image, int x, int y, int w, int h,
                                                        BattleTacticalV2Readout readout, DisplayTheme theme, long ticks) {
        fillRect(image, x, y, w, h, withAlpha(theme.bg, 160));
        drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "DAMAGE MAP", x + 3, y + 2, theme.dim, 1);

        int inner_x = x + 4;
        int inner_y = y + 11;
        int inner_w = w - 8;
        int inner_h = h - 13;
        // Maps smaller than 16 pixels in either direction draw only the frame and title.
        if (inner_w < 16 || inner_h < 16) return;

        // Compute bounds across bridge + all anchors.
        int min_x = Integer.MAX_VALUE, max_x = Integer.MIN_VALUE;
        int min_z = Integer.MAX_VALUE, max_z = Integer.MIN_VALUE;
        // Bounds cover the bridge and every non-null anchor; if none exist the placeholder is
        // drawn instead of dividing by an undefined span.
        boolean hasBounds = false;
        if (readout.bridgePos != null) {
            min_x = Math.min(min_x, readout.bridgePos.getX());
            max_x = Math.max(max_x, readout.bridgePos.getX());
            min_z = Math.min(min_z, readout.bridgePos.getZ());
            max_z = Math.max(max_z, readout.bridgePos.getZ());
            hasBounds = true;
        }
        for (var _c : readout.cards) {
            if (_c.anchor == null) continue;
            min_x = Math.min(min_x, _c.anchor.getX());
            max_x = Math.max(max_x, _c.anchor.getX());
            min_z = Math.min(min_z, _c.anchor.getZ());
            max_z = Math.max(max_z, _c.anchor.getZ());
            hasBounds = true;
        }
        if (!hasBounds) {
            BitmapFont.drawCentered(image, "no position data", inner_x, inner_y + inner_h / 2 - 3,
                    inner_w, theme.dim, 1);
            return;
        }
        // Spans are floored at 1 so a single point or a straight line of points still scales.
        int span_x = Math.max(1, max_x - min_x);
        int span_z = Math.max(1, max_z - min_z);
        // One square span is used for both axes, padded by 8 blocks; bridge at x 100 and an anchor
        // at x 120 on the same z give span 28 around center 110.
        int span = Math.max(span_x, span_z) + 8;
        int cx = (min_x + max_x) / 2;
        int cz = (min_z + max_z) / 2;
        // Origin is half a span before the center, so in that example ox is 96 and the bridge
        // lands 4/28 of the width in.
        int ox = cx - span / 2;
        int oz = cz - span / 2;

        // Bridge marker.
        if (readout.bridgePos != null) {
            // Integer division after the multiply keeps sub-block precision before scaling to
            // pixels.
            int bx = inner_x + ((readout.bridgePos.getX() - ox) * inner_w) / span;
            int by = inner_y + ((readout.bridgePos.getZ() - oz) * inner_h) / span;
            fillRect(image, bx - 2, by - 2, 5, 5, theme.text);
            fillRect(image, bx - 1, by - 1, 3, 3, withAlpha(theme.bg, 220));
            fillRect(image, bx, by, 1, 1, theme.text);
        }

        // Anchors as squares colored by state.
        for (var _c : readout.cards) {
            if (_c.anchor == null) continue;
            int bx = inner_x + ((_c.anchor.getX() - ox) * inner_w) / span;
            int by = inner_y + ((_c.anchor.getZ() - oz) * inner_h) / span;
            // Square side is half the card's diameter, clamped to 2..6 pixels, and centered on the
            // anchor's mapped point.
            int radius = Math.max(2, Math.min(6, _c.diameter / 2));
            fillRect(image, bx - radius / 2, by - radius / 2, radius, radius,
                    withAlpha(_c.state.color, battleTacticalV2PulseAlpha(_c.state, ticks)));
            drawBorder(image, bx - radius / 2, by - radius / 2, radius, radius, 1, _c.state.color);
        }
    }

    /**
     * Returns false only when no card has a cached voxel map. Once the frame is drawn it returns
     * true even if nothing is plotted. Every voxel of every map is centred on their shared
     * bounding box, turned around the vertical axis, tilted 28 degrees and painted as a small
     * square.
     */
    private static boolean renderBattleTacticalV2VoxelSilhouette(NativeImage image, int x, int y, int width, int height,
                                                                 BattleTacticalV2Readout readout, DisplayTheme theme, long tick) {
        List<DamageObserverVoxelMap> maps = new ArrayList<>();
        for (BattleTacticalV2Card card : readout.cards) {
            if (card == null || card.observerPos == null) continue;
            DamageObserverVoxelMap map = ClientObserverVoxelCache.get(card.observerPos);
            if (map != null) maps.add(map);
        }
        if (maps.isEmpty()) return false;

        // The frame and title are drawn before the size check, so a panel too small to plot still
        // shows a labelled box.
        TextureGraphRenderer.fillRect(image, x, y, width, height, TextureGraphRenderer.withAlpha(theme.bg, 160));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "STRUCTURE", x + 3, y + 2, theme.dim, 1);

        // The plot area is inset 2 px on the sides and bottom and 11 px at the top to clear the
        // title.
        int px = x + 2, py = y + 11, pw = width - 4, ph = height - 13;
        // For example, a height of 36 gives ph 23, so the method returns after drawing only the
        // frame.
        if (pw < 24 || ph < 24) return true;

        // The bounds form the union of all maps, with the max corner at minCorner plus the extent.
        // A map at x=10 with dx=8 covers 10 to 18.
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (DamageObserverVoxelMap map : maps) {
            minX = Math.min(minX, map.minCorner.getX());
            minY = Math.min(minY, map.minCorner.getY());
            minZ = Math.min(minZ, map.minCorner.getZ());
            maxX = Math.max(maxX, map.minCorner.getX() + map.dx);
            maxY = Math.max(maxY, map.minCorner.getY() + map.dy);
            maxZ = Math.max(maxZ, map.minCorner.getZ() + map.dz);
        }
        if (!Double.isFinite(minX)) return true;
        double cxW = (minX + maxX) * 0.5;
        double cyW = (minY + maxY) * 0.5;
        double czW = (minZ + maxZ) * 0.5;
        // The largest axis extent, held at 1 or more so the scale below never divides by zero. A
        // 20x8x12 box gives 20.
        double spanW = Math.max(1.0, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)));

        // Turns at 0.5 degrees per tick, one full turn per 720 ticks. At tick 1000 the angle is
        // 500 mod 360 = 140 degrees.
        double rotationDeg = (tick * 0.5) % 360.0;
        double yaw = Math.toRadians(rotationDeg);
        double pitch = Math.toRadians(28.0);
        double cosY = Math.cos(yaw), sinY = Math.sin(yaw);
        double cosP = Math.cos(pitch), sinP = Math.sin(pitch);

        // Pixels per block. The 1.35 factor keeps the largest span inside the plot as it rotates.
        // With pw 120, ph 90 and spanW 20: (90-6)/27 ≈ 3.11.
        double targetSpan = Math.max(1.0, (Math.min(pw, ph) - 6) / (spanW * 1.35));

        // The square is slightly smaller than the block spacing before rounding. 3.11 * 0.95 =
        // 2.95, which rounds to 3.
        int voxelSize = Math.max(1, (int) Math.round(targetSpan * 0.95));

        int centerX = px + pw / 2;
        int centerY = py + ph / 2;
        int totalVoxels = 0;
        for (DamageObserverVoxelMap map : maps) {
            totalVoxels += map.dx * map.dy * map.dz;
        }
        // Caps the four parallel buffers at 200,000 entries. Cells past the cap are not drawn.
        int maxVoxelsDraw = Math.min(totalVoxels, 200_000);
        float[] projX = new float[maxVoxelsDraw];
        float[] projY = new float[maxVoxelsDraw];
        float[] projZ = new float[maxVoxelsDraw];
        int[] argb = new int[maxVoxelsDraw];
        int count = 0;
        // Red marks baseline blocks now gone, blue marks blocks not in the baseline, and theme
        // text marks intact blocks.
        int colorMissing = TextureGraphRenderer.withAlpha(DANGER_RED, 230);
        int colorAdded   = TextureGraphRenderer.withAlpha(0xFF60A8FF, 230);
        int colorIntact  = TextureGraphRenderer.withAlpha(theme.text, 230);
        for (DamageObserverVoxelMap map : maps) {
            int ox = map.minCorner.getX();
            int oy = map.minCorner.getY();
            int oz = map.minCorner.getZ();
            int[] palette = map.paletteIndices;
            for (int dz = 0; dz < map.dz; dz++) {
                for (int dy = 0; dy < map.dy; dy++) {
                    for (int dx = 0; dx < map.dx; dx++) {
                        // The break leaves only the dx loop, but every later iteration breaks at
                        // once too. Filling therefore stops in map order, then z, y, x, and later
                        // maps lose their voxels first.
                        if (count >= maxVoxelsDraw) break;
                        int idx = map.indexFor(dx, dy, dz);
                        int pal = palette[idx];
                        boolean baseline = map.baselineMask.get(idx);
                        // Palette index 0 counts as no block. A cell empty now and absent from the
                        // baseline is skipped, while an empty cell that was in the baseline is
                        // drawn as missing.
                        if (pal == 0 && !baseline) continue;
                        int color = pal == 0 ? colorMissing : (baseline ? colorIntact : colorAdded);
                        // Coordinates are made relative to the box centre, so rotation happens
                        // around the middle of the structure.
                        double wx = ox + dx - cxW;
                        double wy = oy + dy - cyW;
                        double wz = oz + dz - czW;
                        // Yaw rotation around the world Y axis.
                        double rx = wx * cosY - wz * sinY;
                        double rz = wx * sinY + wz * cosY;
                        double sx = rx;
                        // Pitch tilt. World Y is negated because image rows grow downward, and sz
                        // is kept only for depth sorting.
                        double sy = -wy * cosP - rz * sinP;
                        double sz = rz * cosP - wy * sinP;
                        projX[count] = (float) (centerX + sx * targetSpan);
                        projY[count] = (float) (centerY + sy * targetSpan);
                        projZ[count] = (float) sz;
                        argb[count] = color;
                        count++;
                    }
                }
            }
        }

        // Draw back to front by projected depth.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Sorting indices keeps the four arrays aligned. In ascending projZ order, squares with
        // larger sz are painted later and cover earlier ones.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(projZ[a], projZ[b]));

        for (int ii = 0; ii < count; ii++) {
            int i = order[ii];
            int sx = Math.round(projX[i]);
            int sy = Math.round(projY[i]);
            // Each square is centred on its projected point.
            int drawX = sx - voxelSize / 2;
            int drawY = sy - voxelSize / 2;
            int drawW = voxelSize;
            int drawH = voxelSize;
            int maxLeft = px;
            int maxTop = py;
            // Clips squares to the plot rectangle. With voxelSize 3 and drawX one pixel left of
            // px, the square starts at px with width 2.
            if (drawX < maxLeft) { drawW -= maxLeft - drawX; drawX = maxLeft; }
            if (drawY < maxTop) { drawH -= maxTop - drawY; drawY = maxTop; }
            if (drawX + drawW > px + pw) drawW = px + pw - drawX;
            if (drawY + drawH > py + ph) drawH = py + ph - drawY;
            // Squares lying wholly outside the plot are skipped.
            if (drawW <= 0 || drawH <= 0) continue;
            TextureGraphRenderer.fillRect(image, drawX, drawY, drawW, drawH, argb[i]);
        }

        // The legend covers only the missing (D) and added (N) colours. Intact voxels use the
        // theme text colour and have no entry.
        int legendY = py + ph - 10;
        int legendX = px + pw - 30;
        TextureGraphRenderer.fillRect(image, legendX, legendY, 3, 3, colorMissing);
        BitmapFont.drawString(image, "D", legendX + 5, legendY - 2, theme.dim, 1);
        TextureGraphRenderer.fillRect(image, legendX + 14, legendY, 3, 3, colorAdded);
        BitmapFont.drawString(image, "N", legendX + 19, legendY - 2, theme.dim, 1);
        // The current rotation angle is shown in whole degrees at the top right.
        BitmapFont.drawRight(image, ((int) rotationDeg) + "°", px + pw - 2, py + 1, theme.dim, 1);
        return true;
    }

    /**
     * Draws one 10 px slot per card with a detected weapon, in the card order it receives, after a
     * 22 px label area. Red means destroyed, 0xFFFFAA33 means ready and 0xFFFF8844 means any other
     * state. These match the card state colours.
     */
    private static void renderBattleTacticalV2WeaponDock(NativeImage image, int x, int y, int width, int height,
                                                         BattleTacticalV2Readout readout, DisplayTheme theme, long tick) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, TextureGraphRenderer.withAlpha(theme.bg, 180));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, "WPN", x + 3, y + 2, theme.dim, 1);

        int slotsX = x + 22;
        int slotsY = y + 2;
        int slotsW = width - 24;
        int slotsH = height - 4;
        int slotW = 10;
        int slotGap = 2;
        // A width of 80 gives slotsW 56, and (56+2)/(10+2) = 4 slots. Negative widths give 0
        // slots.
        int maxSlots = Math.max(0, (slotsW + slotGap) / (slotW + slotGap));
        int drawn = 0;
        int totalDetected = 0;
        for (BattleTacticalV2Card card : readout.cards) {
            // Every detected weapon is counted, even when there is no slot left to draw it.
            if (!card.weaponDetected) continue;
            totalDetected++;
            if (drawn >= maxSlots) continue;
            int sx = slotsX + drawn * (slotW + slotGap);
            int color = card.weaponDestroyed ? DANGER_RED : (card.weaponReady ? SAFE_ORANGE : ALERT_AMBER);
            TextureGraphRenderer.fillRect(image, sx, slotsY, slotW, slotsH, TextureGraphRenderer.withAlpha(color, 110));
            TextureGraphRenderer.drawBorder(image, sx, slotsY, slotW, slotsH, 1, color);
            BitmapFont.drawCentered(image, "WP", sx, slotsY + (slotsH - 5) / 2, slotW, color, 1);
            drawn++;
        }
        // Six detected weapons with four slots show "+2" at the bottom right.
        if (totalDetected > maxSlots) {
            BitmapFont.drawRight(image, "+" + (totalDetected - maxSlots), x + width - 3, y + height - 8, theme.dim, 1);
        }
    }

    /**
     * Returns null when there is no panel or no non-null battle screen link. lastTouchedTick
     * serves as the current tick for the smoothing timestamps, the freshness value and the sweep.
     */
    private static BattleTacticalV2Readout resolveBattleTacticalV2Readout(StatsDisplayPanelBE panel, String sourceDeviceId,
                                                                          long lastTouchedTick) {
        if (panel == null) return null;
        StatsDisplayPanelBE.BattleScreenLink link = null;
        net.minecraft.core.BlockPos preferredSource = null;
        // A null or empty device id, or an unknown one, means no preferred source, so the first
        // non-null link is used.
        SourceConfig source = sourceDeviceId == null || sourceDeviceId.isEmpty()
                ? null : panel.getSourceRegistry().get(sourceDeviceId);
        if (source != null && source.getSourcePos() != null) preferredSource = source.getSourcePos();
        // Starts with the first non-null link and switches to the first link whose source position
        // matches the preferred source.
        for (StatsDisplayPanelBE.BattleScreenLink candidate : panel.getBattleScreenLinks()) {
            if (candidate == null) continue;
            if (link == null) link = candidate;
            if (preferredSource != null && preferredSource.equals(candidate.getSourcePos())) {
                link = candidate;
                break;
            }
        }
        if (link == null) return null;

        List<BattleObserverSnapshot> observers = link.getObservers();
        net.minecraft.core.BlockPos panelPos = panel.getBlockPos();
        // Created on first use and stamped every resolve, so a panel that is still rendering is
        // never swept.
        BattleTacticalV2SmoothingState state = BATTLE_TACTICAL_V2_SMOOTHING.get(panelPos);
        if (state == null) {
            state = new BattleTacticalV2SmoothingState();
            BATTLE_TACTICAL_V2_SMOOTHING.put(panelPos, state);
        }
        state.lastTouchedTick = lastTouchedTick;
        List<BattleTacticalV2Card> cards = new ArrayList<>(observers == null ? 0 : observers.size());
        if (observers != null) {
            for (BattleObserverSnapshot observer : observers) {
                if (observer == null) continue;
                // Adding the packed position keeps observers that share a name at different
                // positions on separate histories.
                String key = observer.sourcePos() != null
                        ? observer.sourcePos().asLong() + "|" + observer.name()
                        : observer.name();
                Float previous = state.observerHp.get(key);
                // The target is clamped to 0..100. An unseen key passes -1 so the smoother can
                // tell it has no history.
                double target = Math.max(0.0, Math.min(100.0, observer.healthPercent()));
                double smoothed = battleTacticalV2Smooth(previous == null ? -1.0f : previous, target);
                state.observerHp.put(key, (float) smoothed);
                cards.add(buildBattleTacticalV2Card(observer, smoothed));
            }
        }

        // Keep the previous hero card favoured so the lead slot does not flicker.
        if (state.lastHeroKey != null && !state.lastHeroKey.isEmpty()) {
            // The bonus is +30 severity to the first card whose display name matches. For two
            // NOMINAL cards at severity 5 (last hero) and 20, the hero becomes 35 and stays in
            // front.
            for (int i = 0; i < cards.size(); i++) {
                BattleTacticalV2Card card = cards.get(i);
                if (state.lastHeroKey.equals(card.name)) {
                    // Cards are immutable, so a boosted copy replaces the original.
                    cards.set(i, new BattleTacticalV2Card(card.name, card.healthPercent, card.state,
                            card.severityScore + 30, card.category, card.anchor, card.diameter,
                            card.weaponDetected, card.weaponReady, card.weaponDestroyed, card.observerPos));
                    break;
                }
            }
        }

        // Sorted by severity, highest first. Ties go to the lower smoothed health.
        cards.sort((a, b) -> {
            int cmp = Integer.compare(b.severityScore, a.severityScore);
            if (cmp != 0) return cmp;
            return Double.compare(a.healthPercent, b.healthPercent);
        });
        // An empty list leaves the previous hero name in place.
        if (!cards.isEmpty()) state.lastHeroKey = cards.get(0).name;

        long now = lastTouchedTick;
        // Ticks since the link last received data, never negative.
        long freshness = Math.max(0L, now - link.getLastDataTick());
        double globalTarget = 0.0;
        int globalCount = 0;
        for (BattleTacticalV2Card card : cards) {
            globalTarget += card.healthPercent;
            globalCount++;
        }
        // The average of the smoothed card health values, or 100 when there are no cards. This
        // average is then smoothed again as a whole.
        globalTarget = globalCount > 0 ? globalTarget / globalCount : 100.0;
        double globalSmoothed = battleTacticalV2Smooth(state.globalHp, globalTarget);
        state.globalHp = (float) globalSmoothed;

        // Drops panels not touched for over 600 ticks. A panel last touched at tick 1000 is
        // removed by a sweep at tick 1700.
        if (now - battleTacticalV2LastSweep > 200L) {
            battleTacticalV2LastSweep = now;
            BATTLE_TACTICAL_V2_SMOOTHING.entrySet().removeIf(entry ->
                    now - entry.getValue().lastTouchedTick > BATTLE_TACTICAL_V2_SMOOTHING_TTL_TICKS);
        }
        return new BattleTacticalV2Readout(cards, freshness, link.getSourcePos(), globalSmoothed);
    }

    /**
     * The clamped raw health decides state and severity, while the card stores the smoothed health
     * for display. Bands are below 25 CRITICAL/800, below 50 WARNING/600, below 80 WARNING/400,
     * otherwise NOMINAL with severity 100 minus health (92% gives 8).
     */
    private static BattleTacticalV2Card buildBattleTacticalV2Card(BattleObserverSnapshot observer, double smoothedHealth) {
        // A weapon slot at or below 0.5% counts as destroyed and takes the top severity of 1000.
        double hpZero = 0.5;
        double actual = Math.max(0.0, Math.min(100.0, observer.healthPercent()));
        double smoothed = Math.max(0.0, Math.min(100.0, smoothedHealth));
        boolean weaponSlot = observer.category() == DamageObserverSettings.ObserverCategory.WEAPONS
                || (observer.weapon() != null && observer.weapon().detected());
        boolean weaponDestroyed = weaponSlot && actual <= hpZero;
        // True when more than 5% of baseline blocks are missing, with a floor of 1. A baseline of
        // 400 gives a threshold of 20, so 21 missing blocks adds 200 and raises NOMINAL to
        // WARNING.
        boolean destroyedTrend = observer.baselineBlocks() > 0 && observer.missingBlocks() > Math.max(1, observer.baselineBlocks() / 20);
        BattleTacticalV2State state;
        int severity;
        if (weaponDestroyed) {
            state = BattleTacticalV2State.CRITICAL;
            severity = 1_000;
        } else if (actual < 25.0) {
            state = BattleTacticalV2State.CRITICAL;
            severity = 800;
        } else if (actual < 50.0) {
            state = BattleTacticalV2State.WARNING;
            severity = 600;
        } else if (actual < 80.0) {
            state = BattleTacticalV2State.WARNING;
            severity = 400;
        } else {
            state = BattleTacticalV2State.NOMINAL;
            severity = (int) (100.0 - actual);
        }
        if (destroyedTrend) {
            severity += 200;
            if (state == BattleTacticalV2State.NOMINAL) state = BattleTacticalV2State.WARNING;
        }
        // The fallback name is also what hero matching compares, so unnamed observers of one
        // category share a hero key.
        String name = observer.name() == null || observer.name().isBlank()
                ? (observer.category() != null ? observer.category().name() : "SENSOR")
                : observer.name();
        // Only "ready", "loaded" or "armed", in any case, count as ready. Any other value, null or
        // a destroyed slot leaves this false.
        boolean weaponReady = weaponSlot
                && observer.weapon() != null
                && observer.weapon().detected()
                && !weaponDestroyed
                && observer.weapon().readiness() != null
                && (observer.weapon().readiness().equalsIgnoreCase("ready")
                || observer.weapon().readiness().equalsIgnoreCase("loaded")
                || observer.weapon().readiness().equalsIgnoreCase("armed"));
        // A WEAPONS-category observer without detected weapon data can still be marked destroyed
        // but is not flagged detected, so the weapon dock skips it.
        return new BattleTacticalV2Card(name, smoothed,
                state, severity, observer.category(), observer.anchor(), observer.diameter(),
                weaponSlot && observer.weapon() != null && observer.weapon().detected(),
                weaponReady, weaponDestroyed, observer.sourcePos());
    }

    /**
     * Null and categories not listed map to "--".
     */
    private static String battleTacticalV2CategoryChip(DamageObserverSettings.ObserverCategory category) {
        if (category == null) return "--";
        return switch (category) {
            case HULL -> "HU";
            case WEAPONS -> "WP";
            case POWER -> "PW";
            case LIFT -> "LF";
            case CONTROL -> "CT";
            case CARGO -> "CG";
            default -> "--";
        };
    }

    /**
     * An immutable per-observer entry. The hero bonus is applied by building a new instance.
     */
    private static final class BattleTacticalV2Card {
        final String name;
        /**
         * Smoothed health, clamped to 0..100, not the raw reading.
         */
        final double healthPercent;
        final BattleTacticalV2State state;
        /**
         * Sort key. Higher values come first, and it may include the +200 damage-trend and +30
         * hero bonuses.
         */
        final int severityScore;
        final DamageObserverSettings.ObserverCategory category;
        final net.minecraft.core.BlockPos anchor;
        /**
         * Copied from the observer snapshot as-is.
         */
        final int diameter;
        final boolean weaponDetected;
        final boolean weaponReady;
        final boolean weaponDestroyed;
        final net.minecraft.core.BlockPos observerPos;

        BattleTacticalV2Card(String name, double healthPercent, BattleTacticalV2State state, int severityScore,
                             DamageObserverSettings.ObserverCategory category, net.minecraft.core.BlockPos anchor,
                             int diameter, boolean weaponDetected, boolean weaponReady, boolean weaponDestroyed,
                             net.minecraft.core.BlockPos observerPos) {
            this.name = name;
            this.healthPercent = healthPercent;
            this.state = state;
            this.severityScore = severityScore;
            this.category = category;
            this.anchor = anchor;
            this.diameter = diameter;
            this.weaponDetected = weaponDetected;
            this.weaponReady = weaponReady;
            this.weaponDestroyed = weaponDestroyed;
            this.observerPos = observerPos;
        }
    }

    /**
     * Fills the background, draws the border, then adds a slightly brightened 2-pixel strip just
     * inside the top edge.
     */
    private static void drawGuiChrome(GuiGraphics graphics, int left, int top, int width, int height, DisplayTheme theme) {
        graphics.fill(left, top, left + width, top + height, theme.graphBg);
        borderGui(graphics, left, top, width, height, theme.border);
        graphics.fill(left + 1, top + 1, left + width - 1, top + 3, brighten(theme.border, 1.08f));
    }

    /**
     * A darker background passed through the pinned HUD opacity, with a darkened border and no top
     * strip.
     */
    private static void drawPinnedHudChrome(GuiGraphics graphics, int left, int top, int width, int height, DisplayTheme theme) {
        graphics.fill(left, top, left + width, top + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.94f)));
        borderGui(graphics, left, top, width, height, darken(theme.border, 0.96f));
    }

    /**
     * Values use scale 2 once the card is at least 86 px wide. They are cut to width/(6*scale)
     * characters, never fewer than 5. A width of 100 allows 8 characters and a width of 60 allows
     * 10.
     */
    private static void drawMetricCardTexture(NativeImage image, int x, int y, int width, int height,
                                              String label, String value, DisplayTheme theme, int valueColor) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.92f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, label, x + 4, y + 3, theme.dim, 1);
        int scale = width >= 86 ? 2 : 1;
        BitmapFont.drawCentered(image, truncate(value, Math.max(5, width / (6 * scale))),
                x, y + (height / 2) - (BitmapFont.textHeight(scale) / 2) + 3, width, valueColor, scale);
    }

    /**
     * The GuiGraphics counterpart of the texture card. It truncates by font pixel width (width
     * minus 8) instead of a character count.
     */
    private static void drawMetricCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                          String label, String value, DisplayTheme theme, int valueColor) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.92f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, label, x + 4, y + 3, theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8), x + width / 2, y + height / 2 - font.lineHeight / 2 + 3, valueColor);
    }

    /**
     * Paints a horizontal battery: body, terminal cap, a fill bar for the charge level, three
     * quarter marks, animated runners while energy moves, and the net rate centred on top.
     */
    private static void drawAccumulatorBatteryTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 2, theme.border);
        // The cap is sized from the body, for example w=136 gives w/34=4 and h=60 gives h/3=20,
        // and it sits at x+w, outside the w by h box, so the caller must leave room on the right.
        int capW = Math.max(4, w / 34);
        int capH = Math.max(5, h / 3);
        TextureGraphRenderer.fillRect(img, x + w, y + h / 3, capW, capH, theme.border);

        int inset = 4;
        int interiorX = x + inset;
        int interiorY = y + inset;
        int interiorW = Math.max(1, w - inset * 2);
        int interiorH = Math.max(1, h - inset * 2);
        // The percentage is clamped to 0..1 before scaling, so values over 100 or below 0 cannot
        // overrun the interior. For example w=100 gives interiorW=92, and 50% gives round(46.0)=46
        // pixels.
        int fill = Math.round(interiorW * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        if (fill > 0) {
            TextureGraphRenderer.fillRect(img, interiorX, interiorY, fill, interiorH, darken(readout.state().color, 0.78F));
        }
        // i runs 1..3, so the marks fall at a quarter, half and three quarters of interiorW and
        // never on the interior edges.
        for (int i = 1; i < 4; i++) {
            TextureGraphRenderer.fillRect(img, interiorX + interiorW * i / 4, interiorY, 1, interiorH, darken(theme.border, 0.8F));
        }
        if (readout.hasEnergyFlow()) {
            int energyColor = readout.flowColor();
            int runnerW = Math.max(6, interiorW - 4);
            int baseY = y + h / 2;
            for (int i = 0; i < 4; i++) {
                // Each of the four runners starts a quarter of runnerW apart and moves 3 pixels
                // per tick. floorMod keeps the offset in 0..runnerW-1 even if the int cast of the
                // product wraps negative. For example runnerW=88, i=1 and gameTime=10 give
                // floorMod(30+22, 88)=52.
                int runnerX = interiorX + 2 + Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                if (readout.isDischargingMode()) {
                    // In discharging mode the same offset is measured back from the right interior
                    // edge, so the runners travel right to left.
                    runnerX = interiorX + interiorW - 3 - Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                }
                TextureGraphRenderer.fillRect(img, runnerX - 1, baseY - 1, 3, 3, energyColor);
            }
        }
        // The y-4 offset roughly centres one line of the bitmap font on the battery's midline.
        BitmapFont.drawCentered(img, formatEnergyRate(readout.netRate()), x, y + h / 2 - 4, w, readout.flowColor(), 1);
    }

    /**
     * Screen version of the battery. GuiGraphics.fill takes two corners instead of a width and
     * height, and the inset (5), cap minimums and runner size (5x5 instead of 3x3) are larger.
     */
    private static void drawAccumulatorBatteryGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.88F));
        borderGui(g, x, y, w, h, theme.border);
        int capW = Math.max(5, w / 34);
        // The cap height is at least 8 pixels here, against 5 in the texture version.
        g.fill(x + w, y + h / 3, x + w + capW, y + h / 3 + Math.max(8, h / 3), theme.border);

        int inset = 5;
        int interiorX = x + inset;
        int interiorY = y + inset;
        int interiorW = Math.max(1, w - inset * 2);
        int interiorH = Math.max(1, h - inset * 2);
        int fill = Math.round(interiorW * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        if (fill > 0) {
            g.fill(interiorX, interiorY, interiorX + fill, interiorY + interiorH, darken(readout.state().color, 0.78F));
        }
        for (int i = 1; i < 4; i++) {
            int sx = interiorX + interiorW * i / 4;
            g.fill(sx, interiorY, sx + 1, interiorY + interiorH, darken(theme.border, 0.8F));
        }
        if (readout.hasEnergyFlow()) {
            int energyColor = readout.flowColor();
            int runnerW = Math.max(6, interiorW - 4);
            int baseY = y + h / 2;
            for (int i = 0; i < 4; i++) {
                int runnerX = interiorX + 2 + Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                if (readout.isDischargingMode()) {
                    runnerX = interiorX + interiorW - 3 - Math.floorMod((int)(gameTime * 3L + (long)(runnerW * i / 4)), runnerW);
                }
                g.fill(runnerX - 2, baseY - 2, runnerX + 3, baseY + 3, energyColor);
            }
        }
        // Vertical centring uses half of font.lineHeight instead of a fixed offset.
        g.drawCenteredString(font, formatEnergyRate(readout.netRate()), x + w / 2, y + h / 2 - font.lineHeight / 2, readout.flowColor());
    }

    /**
     * Lays out the flow diagram on a texture: a header with input, state plus net rate, and
     * output, and below it an input rail, the core bank and an output rail joined by animated flow
     * lines.
     */
    private static void drawAccumulatorFlowDiagramTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, theme.border);
        // The header height is h/7 clamped to 12..18, for example h=140 gives 20, which is clamped
        // to 18.
        int headerH = Math.max(12, Math.min(18, h / 7));
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, headerH, darken(theme.graphBg, 0.78F));
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 2, readout.flowColor());
        TextureGraphRenderer.fillRect(img, x + 1, y + headerH - 2, w - 2, 2, darken(readout.flowColor(), 0.82F));
        // The input label turns orange and the output label red only while the matching side is
        // active, otherwise they use the theme's dim colour.
        BitmapFont.drawString(img, "IN " + formatEnergyRate(readout.inputRate()), x + 5, y + 4, readout.isInputActive() ? SAFE_ORANGE : theme.dim, 1);
        BitmapFont.drawCentered(img, readout.state().shortLabel + " " + formatEnergyRate(readout.netRate()), x, y + 4, w, readout.flowColor(), 1);
        String outHeader = "OUT " + formatEnergyRate(readout.outputRate());
        BitmapFont.drawRight(img, outHeader, x + w - 5, y + 4, readout.isOutputActive() ? DANGER_RED : theme.dim, 1);

        int bodyY = y + headerH + 4;
        int bodyH = Math.max(32, h - headerH - 10);
        int gap = Math.max(5, w / 54);
        // Rails take a fifth of the width, clamped to 44..72. For example w=300 gives railW=60,
        // gap=max(5,5)=5, rightRailX=x+234, bankX=x+71 and bankW=158, which leaves exactly one gap
        // before the right rail.
        int railW = Math.max(44, Math.min(72, w / 5));
        int leftRailX = x + 6;
        int rightRailX = x + w - railW - 6;
        int bankX = leftRailX + railW + gap;
        int bankW = Math.max(42, rightRailX - bankX - gap);
        // The input line sits at a third of the body height and the output line at two thirds,
        // with minimums so they stay below the bank header on short panels.
        int inFlowY = bodyY + Math.max(12, bodyH / 3);
        int outFlowY = bodyY + Math.max(20, bodyH * 2 / 3);

        drawAccumulatorRailTexture(img, leftRailX, bodyY, railW, bodyH, "INPUT", formatEnergy(readout.totalIn()), formatEnergyRate(readout.inputRate()), readout.inputRate(), SAFE_ORANGE, true, theme, gameTime);
        drawAccumulatorCoreBankTexture(img, bankX, bodyY, bankW, bodyH, readout, theme);
        drawAccumulatorRailTexture(img, rightRailX, bodyY, railW, bodyH, "OUTPUT", formatEnergy(readout.totalOut()), formatEnergyRate(readout.outputRate()), readout.outputRate(), DANGER_RED, false, theme, gameTime);

        drawAccumulatorFlowTexture(img, leftRailX + railW, bankX, inFlowY, true, readout.isInputActive(), SAFE_ORANGE, theme, gameTime);
        drawAccumulatorFlowTexture(img, bankX + bankW, rightRailX, outFlowY, true, readout.isOutputActive(), DANGER_RED, theme, gameTime);
        // The port strip is drawn after the bank, so it overlays the bank's bottom edge, inset 5
        // pixels on each side.
        drawAccumulatorPortStripTexture(img, bankX + 5, bodyY + bodyH - 10, bankW - 10, 7, readout, theme);
    }

    /**
     * Draws one vertical rail: a title, the rate, a centre track with dots while value exceeds
     * 0.01, and the accumulated amount at the bottom. The border and accent bar switch to the
     * accent colour only when active.
     */
    private static void drawAccumulatorRailTexture(NativeImage img, int x, int y, int w, int h, String title, String amount, String rate, float value, int accent, boolean downward, DisplayTheme theme, long gameTime) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.82F));
        boolean active = value > ENERGY_FLOW_EPSILON;
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, active ? accent : theme.border);
        if (active) {
            TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 3, darken(accent, 0.90F));
        }
        BitmapFont.drawCentered(img, title, x, y + 4, w, theme.dim, 1);
        // The text limit scales with the rail width, w/6 characters but at least 5, for example 10
        // for w=60.
        BitmapFont.drawCentered(img, truncate(rate, Math.max(5, w / 6)), x, y + 17, w, active ? accent : theme.dim, 1);
        int trackX = x + w / 2;
        int trackY = y + 31;
        // The track starts 31 pixels down and stops 17 pixels above the bottom, leaving space for
        // the amount text. It is at least 8 pixels tall.
        int trackH = Math.max(8, h - 48);
        TextureGraphRenderer.fillRect(img, trackX - 1, trackY, 2, trackH, darken(theme.border, 0.68F));
        if (active) {
            int segments = 5;
            int travel = Math.max(8, trackH - 3);
            for (int i = 0; i < segments; i++) {
                int local = Math.floorMod((int)(gameTime * 3L + (long)(travel * i / segments)), travel);
                // With downward set, dots move from trackY towards the bottom. Otherwise the
                // offset is subtracted from the track end, so they climb.
                int dotY = downward ? trackY + local : trackY + travel - local;
                TextureGraphRenderer.fillRect(img, trackX - 3, dotY - 1, 6, 4, accent);
            }
        }
        BitmapFont.drawCentered(img, truncate(amount, Math.max(5, w / 6)), x, y + h - 11, w, accent, 1);
    }

    /**
     * Draws the central storage bank: a state label, the block count, a grid of cells lit in
     * proportion to the fill percentage, then the percentage and the stored energy.
     */
    private static void drawAccumulatorCoreBankTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.77F));
        TextureGraphRenderer.drawBorder(img, x, y, w, h, 1, readout.flowColor());
        TextureGraphRenderer.fillRect(img, x + 1, y + 1, w - 2, 3, darken(readout.flowColor(), 0.90F));
        BitmapFont.drawString(img, readout.state().shortLabel, x + 5, y + 4, readout.flowColor(), 1);
        String blocks = "B " + formatCompact(readout.blocks());
        BitmapFont.drawRight(img, blocks, x + w - 5, y + 4, theme.dim, 1);

        int gridX = x + 8;
        int gridY = y + 18;
        int gridW = Math.max(8, w - 16);
        int gridH = Math.max(10, h - 43);
        // Column and row counts follow the grid size within 3..7 and 2..6. For example gridW=142
        // gives 7 columns, and gridH=67 gives 67/13=5 rows, with cells of (142-12)/7=18 by
        // (67-8)/5=11 pixels.
        int cols = Math.max(3, Math.min(7, gridW / 18));
        int rows = Math.max(2, Math.min(6, gridH / 13));
        int cellW = Math.max(3, (gridW - (cols - 1) * 2) / cols);
        int cellH = Math.max(4, (gridH - (rows - 1) * 2) / rows);
        // The lit count rounds the clamped fraction of all cells, for example 35 cells at 50%
        // gives round(17.5)=18.
        int filled = Math.round(cols * rows * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells fill from the bottom row upwards
                int index = (rows - 1 - row) * cols + col;
                int color = index < filled ? darken(readout.state().color, 0.82F) : darken(theme.grid, 0.72F);
                int cellX = gridX + col * (cellW + 2);
                int cellY = gridY + row * (cellH + 2);
                TextureGraphRenderer.fillRect(img, cellX, cellY, cellW, cellH, color);
                TextureGraphRenderer.drawBorder(img, cellX, cellY, cellW, cellH, 1, darken(theme.border, 0.64F));
            }
        }
        BitmapFont.drawCentered(img, String.format("%.1f%%", readout.fillPercent()), x, y + h - 22, w, readout.state().color, 1);
        BitmapFont.drawCentered(img, truncate(formatEnergy(readout.stored()), Math.max(5, w / 6)), x, y + h - 11, w, theme.text, 1);
    }

    /**
     * Draws a horizontal connector between two x positions at lineY, in either order. It draws
     * nothing when they coincide, and only a dim line while inactive.
     */
    private static void drawAccumulatorFlowTexture(NativeImage img, int startX, int endX, int lineY, boolean leftToRight, boolean active, int energyColor, DisplayTheme theme, long gameTime) {
        int left = Math.min(startX, endX);
        int right = Math.max(startX, endX);
        int width = right - left;
        if (width <= 0) {
            return;
        }
        TextureGraphRenderer.fillRect(img, left, lineY - 1, width, 2, active ? darken(energyColor, 0.72F) : darken(theme.grid, 0.70F));
        if (!active) {
            return;
        }
        int segments = 4;
        // Four dots spaced a quarter of the travel apart move 4 pixels per tick, a little faster
        // than the rail dots. leftToRight chooses whether the offset is added to the left end or
        // subtracted from the right end.
        int travel = Math.max(8, width - 2);
        for (int i = 0; i < segments; i++) {
            int local = Math.floorMod((int)(gameTime * 4L + (long)(travel * i / segments)), travel);
            int dotX = leftToRight ? left + 1 + local : right - 2 - local;
            TextureGraphRenderer.fillRect(img, dotX - 1, lineY - 3, 4, 6, energyColor);
        }
    }

    /**
     * Shows up to ten connector lamps, lighting the first round(connectors) of them after clamping
     * that count to 0..10.
     */
    private static void drawAccumulatorPortStripTexture(NativeImage img, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        TextureGraphRenderer.fillRect(img, x, y, w, h, darken(theme.graphBg, 0.74F));
        int lit = Math.max(0, Math.min(10, Math.round(readout.connectors())));
        int dotW = Math.max(4, w / 14);
        // Centring uses nine pitches, the distance from the first lamp to the last, and at least 2
        // pixels of margin. For example w=148 gives dotW=10 and a start of x+29.
        int startX = x + Math.max(2, (w - dotW * 9) / 2);
        for (int i = 0; i < 10; i++) {
            int color = i < lit ? SAFE_ORANGE : darken(theme.grid, 0.80F);
            TextureGraphRenderer.fillRect(img, startX + i * dotW, y + Math.max(1, h / 2 - 1), 3, 3, color);
        }
    }

    /**
     * Screen version of the flow diagram with a taller header (h/6 clamped to 18..24), wider rails
     * (74..110), bigger gaps and the same drawing order.
     */
    private static void drawAccumulatorFlowDiagramGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        int headerH = Math.max(18, Math.min(24, h / 6));
        g.fill(x + 1, y + 1, x + w - 1, y + headerH, darken(theme.graphBg, 0.78F));
        g.fill(x + 1, y + 1, x + w - 1, y + 4, readout.flowColor());
        g.fill(x + 1, y + headerH - 3, x + w - 1, y + headerH, darken(readout.flowColor(), 0.82F));
        g.drawString(font, "IN " + formatEnergyRate(readout.inputRate()), x + 6, y + 6, readout.isInputActive() ? SAFE_ORANGE : theme.dim);
        g.drawCenteredString(font, readout.state().shortLabel + " " + formatEnergyRate(readout.netRate()), x + w / 2, y + 6, readout.flowColor());
        String outHeader = "OUT " + formatEnergyRate(readout.outputRate());
        // The output label is right-aligned by measuring it with font.width, 6 pixels in from the
        // border.
        g.drawString(font, outHeader, x + w - font.width(outHeader) - 6, y + 6, readout.isOutputActive() ? DANGER_RED : theme.dim);

        int bodyY = y + headerH + 6;
        int bodyH = Math.max(48, h - headerH - 12);
        int gap = Math.max(8, w / 50);
        int railW = Math.max(74, Math.min(110, w / 5));
        int leftRailX = x + 8;
        int rightRailX = x + w - railW - 8;
        int bankX = leftRailX + railW + gap;
        // The bank is at least 70 wide, so on narrow panels it can run into the right rail.
        int bankW = Math.max(70, rightRailX - bankX - gap);
        int inFlowY = bodyY + Math.max(20, bodyH / 3);
        int outFlowY = bodyY + Math.max(32, bodyH * 2 / 3);

        drawAccumulatorRailGui(g, font, leftRailX, bodyY, railW, bodyH, "INPUT", formatEnergy(readout.totalIn()), formatEnergyRate(readout.inputRate()), readout.inputRate(), SAFE_ORANGE, true, theme, gameTime);
        drawAccumulatorCoreBankGui(g, font, bankX, bodyY, bankW, bodyH, readout, theme);
        drawAccumulatorRailGui(g, font, rightRailX, bodyY, railW, bodyH, "OUTPUT", formatEnergy(readout.totalOut()), formatEnergyRate(readout.outputRate()), readout.outputRate(), DANGER_RED, false, theme, gameTime);

        drawAccumulatorFlowGui(g, leftRailX + railW, bankX, inFlowY, true, readout.isInputActive(), SAFE_ORANGE, theme, gameTime);
        drawAccumulatorFlowGui(g, bankX + bankW, rightRailX, outFlowY, true, readout.isOutputActive(), DANGER_RED, theme, gameTime);
        // The strip is inset 8 pixels on each side and sits 16 pixels above the body bottom, at 10
        // pixels tall.
        drawAccumulatorPortStripGui(g, bankX + 8, bodyY + bodyH - 16, bankW - 16, 10, readout, theme);
    }

    /**
     * Screen version of a rail. Text is trimmed to w-8 pixels by truncateGui instead of a
     * character count, and the track keeps 62 pixels of the height for labels.
     */
    private static void drawAccumulatorRailGui(GuiGraphics g, Font font, int x, int y, int w, int h, String title, String amount, String rate, float value, int accent, boolean downward, DisplayTheme theme, long gameTime) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.82F));
        boolean active = value > ENERGY_FLOW_EPSILON;
        borderGui(g, x, y, w, h, active ? accent : theme.border);
        if (active) {
            g.fill(x + 1, y + 1, x + w - 1, y + 5, darken(accent, 0.90F));
        }
        g.drawCenteredString(font, title, x + w / 2, y + 6, theme.dim);
        g.drawCenteredString(font, truncateGui(font, rate, w - 8), x + w / 2, y + 20, active ? accent : theme.dim);
        int trackX = x + w / 2;
        int trackY = y + 38;
        int trackH = Math.max(12, h - 62);
        g.fill(trackX - 1, trackY, trackX + 1, trackY + trackH, darken(theme.border, 0.68F));
        if (active) {
            int segments = 5;
            int travel = Math.max(8, trackH - 4);
            for (int i = 0; i < segments; i++) {
                int local = Math.floorMod((int)(gameTime * 3L + (long)(travel * i / segments)), travel);
                int dotY = downward ? trackY + local : trackY + travel - local;
                // Dots here are 9 pixels wide and 5 tall, centred on the 2-pixel track.
                g.fill(trackX - 4, dotY - 1, trackX + 5, dotY + 4, accent);
            }
        }
        g.drawCenteredString(font, truncateGui(font, amount, w - 8), x + w / 2, y + h - font.lineHeight - 6, accent);
    }

    /**
     * Screen version of the core bank, with 3-pixel cell gaps, cells at least 5x6, and
     * bottom-first filling as in the texture version.
     */
    private static void drawAccumulatorCoreBankGui(GuiGraphics g, Font font, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.77F));
        borderGui(g, x, y, w, h, readout.flowColor());
        g.fill(x + 1, y + 1, x + w - 1, y + 5, darken(readout.flowColor(), 0.90F));
        g.drawString(font, readout.state().shortLabel, x + 8, y + 6, readout.flowColor());
        String blocks = "Blocks " + formatCompact(readout.blocks());
        g.drawString(font, blocks, x + w - font.width(blocks) - 8, y + 6, theme.dim);

        int gridX = x + 10;
        int gridY = y + 24;
        int gridW = Math.max(12, w - 20);
        int gridH = Math.max(16, h - 58);
        // One column per 25 pixels and one row per 18 pixels, under the same 3..7 and 2..6 limits.
        int cols = Math.max(3, Math.min(7, gridW / 25));
        int rows = Math.max(2, Math.min(6, gridH / 18));
        int cellW = Math.max(5, (gridW - (cols - 1) * 3) / cols);
        int cellH = Math.max(6, (gridH - (rows - 1) * 3) / rows);
        int filled = Math.round(cols * rows * Math.max(0.0F, Math.min(1.0F, readout.fillPercent() / 100.0F)));
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cells fill from the bottom row upwards
                int index = (rows - 1 - row) * cols + col;
                int color = index < filled ? darken(readout.state().color, 0.82F) : darken(theme.grid, 0.72F);
                int cellX = gridX + col * (cellW + 3);
                int cellY = gridY + row * (cellH + 3);
                g.fill(cellX, cellY, cellX + cellW, cellY + cellH, color);
                borderGui(g, cellX, cellY, cellW, cellH, darken(theme.border, 0.64F));
            }
        }

        // The percentage sits two text lines above the bottom and the stored energy one line
        // above, both measured from font.lineHeight.
        g.drawCenteredString(font, String.format("%.1f%%", readout.fillPercent()), x + w / 2, y + h - font.lineHeight * 2 - 7, readout.state().color);
        g.drawCenteredString(font, truncateGui(font, formatEnergy(readout.stored()), w - 12), x + w / 2, y + h - font.lineHeight - 5, theme.text);
    }

    /**
     * Screen version of the connector. It has the same ordering of ends, the same early returns
     * and the same 4 pixels per tick, with 5x7 dots.
     */
    private static void drawAccumulatorFlowGui(GuiGraphics g, int startX, int endX, int lineY, boolean leftToRight, boolean active, int energyColor, DisplayTheme theme, long gameTime) {
        int left = Math.min(startX, endX);
        int right = Math.max(startX, endX);
        int width = right - left;
        if (width <= 0) {
            return;
        }
        g.fill(left, lineY - 1, right, lineY + 1, active ? darken(energyColor, 0.72F) : darken(theme.grid, 0.70F));
        if (!active) {
            return;
        }
        int segments = 4;
        int travel = Math.max(8, width - 2);
        for (int i = 0; i < segments; i++) {
            int local = Math.floorMod((int)(gameTime * 4L + (long)(travel * i / segments)), travel);
            int dotX = leftToRight ? left + 1 + local : right - 2 - local;
            g.fill(dotX - 2, lineY - 3, dotX + 3, lineY + 4, energyColor);
        }
    }

    /**
     * Screen version of the port strip. Lamps are 4 pixels wide and at least 6 apart, and each
     * lamp's top and bottom have minimum offsets of 2 and 6.
     */
    private static void drawAccumulatorPortStripGui(GuiGraphics g, int x, int y, int w, int h, AccumulatorReadout readout, DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.74F));
        int lit = Math.max(0, Math.min(10, Math.round(readout.connectors())));
        int dotW = Math.max(6, w / 14);
        int startX = x + Math.max(2, (w - dotW * 9) / 2);
        for (int i = 0; i < 10; i++) {
            int color = i < lit ? SAFE_ORANGE : darken(theme.grid, 0.80F);
            g.fill(startX + i * dotW, y + Math.max(2, h / 2 - 1), startX + i * dotW + 4, y + Math.max(6, h / 2 + 3), color);
        }
    }

    /**
     * One summarized stress window, built once per layout so the summary cards and the history
     * graph read the same numbers. sampleCount gates placeholders: the cards show "--" at zero
     * samples, and DELTA needs at least two. The record holds the data array reference itself.
     */
    private record StressHistorySnapshot(float[] data, float peak, float average, float range, float delta,
            int windowSeconds, int sampleCount) {}

    /**
     * Small filled badge with a centered label.
     */
    private static void drawBadgeTexture(NativeImage image, int x, int y, int width, int height, String text, int color) {
        // The fill is the badge color passed through darken at 0.65, and the border uses the full
        // color, so the badge frames itself in its own hue.
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(color, 0.65F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, color);
        // The label keeps at most width/6 characters but never fewer than 4; a 48-pixel badge
        // keeps 8. The text color -1 has every ARGB bit set, which is opaque white.
        BitmapFont.drawCentered(image, truncate(text, Math.max(4, width / 6)), x, y + 2, width, -1, 1);
    }

    private static void drawBadgeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, String text, int color) {
        // Only the fill and the label go through applyPinnedHudOpacity; the border is drawn with
        // the color as given.
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(color, 0.65F)));
        borderGui(graphics, x, y, width, height, color);
        // Truncation is by pixel width, leaving 3 pixels of margin on each side.
        String label = truncateGui(font, text, width - 6);
        // Vertically centers one text line: with height 14 and lineHeight 9 the text sits 2 pixels
        // below the top.
        graphics.drawCenteredString(font, label, x + width / 2, y + (height - font.lineHeight) / 2, applyPinnedHudOpacity(0xFFFFFFFF));
    }

    /**
     * Large emphasized centered text for pinned HUD values. Uses poseStack scale
     * so the string is visually bigger than the base font.
     */
    private static void drawScaledCenteredStringGui(GuiGraphics graphics, Font font, String text, int cx, int cy, float scale, int color) {
        // The push/pop pair confines the translate and scale to this one string, so later draws
        // keep the normal transform.
        graphics.pose().pushPose();
        graphics.pose().translate(cx, cy, 0F);
        graphics.pose().scale(scale, scale, 1F);
        // Drawn at the origin because the translation supplies the position; the top of the scaled
        // text lands at cy, and it stays horizontally centered on cx.
        graphics.drawCenteredString(font, text, 0, 0, applyPinnedHudOpacity(color));
        graphics.pose().popPose();
    }

    /**
     * Pinned HUD metric card: tiny muted title at the top, one large value, and an
     * optional centered caption under the value.
     */
    private static void drawPinnedMetricCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, String caption, DisplayTheme theme, int valueColor, float valueScale) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));

        // The pixel budget is divided by the scale because the string is measured unscaled but
        // drawn enlarged. For width 100 and scale 1.5 that is round(88 / 1.5) = 59, which fills
        // about 88 pixels on screen. Scales below 1 count as 1, and the budget is never below 18.
        String valueLabel = truncateGui(font, value, Math.max(18, Math.round((width - 12) / Math.max(1F, valueScale))));
        // When a caption is present, one line plus 2 pixels is reserved below the value.
        int captionHeight = caption != null && !caption.isEmpty() ? font.lineHeight + 2 : 0;
        // Centers the scaled value together with the caption space, but never higher than 12
        // pixels below the top, which keeps it clear of the title. For height 50, lineHeight 9 and
        // scale 1.5: round(13.5) = 14, the caption takes 11, and (50 - 14 - 11) / 2 = 12.
        int valueY = Math.max(y + 12, y + (height - Math.round(font.lineHeight * valueScale) - captionHeight) / 2);
        drawScaledCenteredStringGui(graphics, font, valueLabel, x + width / 2, valueY, valueScale, valueColor);

        if (caption != null && !caption.isEmpty()) {
            String captionLabel = truncateGui(font, caption, width - 8);
            // The caption is anchored 4 pixels above the bottom edge, independent of where the
            // value landed. Its color mixes dim toward text by 0.35.
            graphics.drawCenteredString(font, captionLabel, x + width / 2, y + height - font.lineHeight - 4,
                    applyPinnedHudOpacity(mixColor(theme.dim, theme.text, 0.35F)));
        }
    }

    /**
     * Value-focused pinned tile with a small centered gauge underneath.
     */
    private static void drawPinnedMarginCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, float visualValue, float visualMax, DisplayTheme theme, int valueColor) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // The value scale is fixed at 1.18 and the value sits 14 pixels below the top. The
        // truncation budget is divided by that scale, with a floor of 16.
        drawScaledCenteredStringGui(graphics, font, truncateGui(font, value, Math.max(16, Math.round((width - 12) / 1.18F))),
                x + width / 2, y + 14, 1.18F, valueColor);
        // The 5-pixel gauge sits 11 pixels above the bottom edge and is inset 5 pixels on each
        // side.
        drawCenteredBarGui(graphics, x + 5, y + height - 11, width - 10, 5, visualValue, visualMax, theme, valueColor);
    }

    /**
     * Value-only pinned tile.
     */
    private static void drawPinnedReadoutCardGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            String title, String value, DisplayTheme theme, int valueColor, float valueScale) {
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.90F)));
        borderGui(graphics, x, y, width, height, theme.border);

        graphics.drawString(font, title, x + 4, y + 3, applyPinnedHudOpacity(theme.dim));
        // This uses the same scale-aware truncation budget as the metric card, with a floor of 14.
        String valueLabel = truncateGui(font, value, Math.max(14, Math.round((width - 12) / Math.max(1F, valueScale))));
        // With no caption, the value is centered over the full height and nudged down 3 pixels,
        // but never above y + 11.
        int valueY = Math.max(y + 11, y + (height - Math.round(font.lineHeight * valueScale)) / 2 + 3);
        drawScaledCenteredStringGui(graphics, font, valueLabel, x + width / 2, valueY, valueScale, valueColor);
    }

    /**
     * Compact labelled sparkline panel.
     */
    private static void drawSparklineTexture(NativeImage image, int x, int y, int width, int height,
            TimeSeriesStore series, DisplayTheme theme, int lineColor, String label) {
        // The sparkline area starts 12 pixels below the top, under the label, and is inset 3
        // pixels. Its height is at least 6.
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawString(image, label, x + 3, y + 2, theme.dim, 1);
        drawSparklineTextureOnly(image, x + 3, y + 12, width - 6, Math.max(6, height - 15), series, lineColor, theme.grid);
    }

    private static void drawSparklineGui(GuiGraphics graphics, int x, int y, int width, int height,
            TimeSeriesStore series, Font font, DisplayTheme theme, int lineColor, String label) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88F));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawString(font, label, x + 4, y + 3, theme.dim);
        // The Gui variant uses a 4-pixel inset and starts 14 pixels down, with a minimum graph
        // height of 8.
        drawSparklineGuiOnly(graphics, x + 4, y + 14, width - 8, Math.max(8, height - 18), series, lineColor, theme.grid);
    }

    private static void drawSparklineTextureOnly(NativeImage image, int x, int y, int width, int height,
            TimeSeriesStore series, int lineColor, int gridColor) {
        // The requested time scale is width/2, clamped to 30..300. Width 200 asks for 100, width
        // 40 asks for 30, and width 800 asks for 300.
        float[] data = series.getDataForTimeScale(Math.max(30, Math.min(300, width / 2)));
        // With fewer than two points there is no segment to draw. This check also keeps
        // data.length - 1 from being zero in the x spacing.
        if (data.length < 2) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : data) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        // For a flat series, the range is widened to a span of |max| * 0.1 + 1 around the value.
        // For all samples at 50, the span is 6, giving min 47 and max 53. The line then sits
        // mid-panel, and mapToY never receives a near-zero range.
        if (max - min < 0.001F) {
            float span = Math.max(1F, Math.abs(max) * 0.1F + 1F);
            min -= span * 0.5F;
            max = min + span;
        }

        // The reference line marks the panel's vertical middle, not any particular data value.
        int baseline = y + height / 2;
        TextureGraphRenderer.drawLine(image, x, baseline, x + width, baseline, darken(gridColor, 0.95F));

        int previousX = x;
        int previousY = mapToY(data[0], min, max, y, height);
        for (int index = 1; index < data.length; index++) {
            // Points are spread evenly so the last one lands at x + width - 1. Multiplying before
            // dividing keeps integer precision: with width 101 and 11 points, the step is exactly
            // 10.
            int pointX = x + (index * (width - 1)) / (data.length - 1);
            int pointY = mapToY(data[index], min, max, y, height);
            TextureGraphRenderer.drawLine(image, previousX, previousY, pointX, pointY, lineColor);
            previousX = pointX;
            previousY = pointY;
        }

        // The dot marks the most recent sample, which the loop left in previousX and previousY.
        TextureGraphRenderer.fillCircle(image, previousX, previousY, 2, lineColor);
    }

    private static void drawSparklineGuiOnly(GuiGraphics graphics, int x, int y, int width, int height,
            TimeSeriesStore series, int lineColor, int gridColor) {
        float[] data = series.getDataForTimeScale(Math.max(30, Math.min(300, width / 2)));
        if (data.length < 2) {
            return;
        }

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float value : data) {
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        if (max - min < 0.001F) {
            float span = Math.max(1F, Math.abs(max) * 0.1F + 1F);
            min -= span * 0.5F;
            max = min + span;
        }

        // In the Gui, the midline is a fill one pixel high.
        graphics.fill(x, y + height / 2, x + width, y + height / 2 + 1, darken(gridColor, 0.95F));

        int previousX = x;
        int previousY = mapToY(data[0], min, max, y, height);
        for (int index = 1; index < data.length; index++) {
            int pointX = x + (index * (width - 1)) / (data.length - 1);
            int pointY = mapToY(data[index], min, max, y, height);
            drawLineGui(graphics, previousX, previousY, pointX, pointY, lineColor);
            previousX = pointX;
            previousY = pointY;
        }
        // A 3x3 square centered on the final point marks the latest sample.
        graphics.fill(previousX - 1, previousY - 1, previousX + 2, previousY + 2, lineColor);
    }

    /**
     * Lays out the lower stress area as a three-card grid: the grade on the left,
     * the recent SU summary and its history stacked on the right.
     */
    private static void renderStressLowerTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score, TimeSeriesStore targetSeries, float capacity, int accentColor) {
        // The gap grows as width/48 with a floor of 6, and the left column takes half the
        // remaining width but at least 92. For width 300: gap 6, left 147, right 147. If the right
        // column would drop below 84, it is fixed at 84 and the left column gives up the
        // difference.
        int gap = Math.max(6, width / 48);
        int leftWidth = Math.max(92, (width - gap) / 2);
        int rightWidth = width - leftWidth - gap;
        if (rightWidth < 84) {
            rightWidth = 84;
            leftWidth = Math.max(92, width - rightWidth - gap);
        }

        int rightX = x + leftWidth + gap;
        // The summary takes a third of the height, clamped to 36..56. If that would leave the
        // graph under 26 pixels, the summary shrinks, down to 24. For height 120 the summary is 40
        // and the graph gets 74.
        int summaryHeight = Math.max(36, Math.min(56, height / 3));
        if (height - summaryHeight - gap < 26) {
            summaryHeight = Math.max(24, height - gap - 26);
        }

        int graphY = y + summaryHeight + gap;
        int graphAreaHeight = Math.max(26, height - summaryHeight - gap);
        // Summarized once and shared by the summary and history drawers, so both describe the same
        // samples.
        StressHistorySnapshot snapshot = summarizeStressHistory(targetSeries, rightWidth - 8);

        drawStressGradeTexture(image, x, y, leftWidth, height, theme, score);
        drawStressSummaryTexture(image, rightX, y, rightWidth, summaryHeight, theme, snapshot);
        drawStressHistoryTexture(image, rightX, graphY, rightWidth, graphAreaHeight, theme, accentColor, snapshot, capacity);
    }

    private static void renderStressLowerGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score, TimeSeriesStore targetSeries, float capacity, int accentColor) {
        // This is the same grid as the texture layout, with larger minimums: gap width/42 and at
        // least 8, left column 120, right column 96, summary 50..84, and graph 44.
        int gap = Math.max(8, width / 42);
        int leftWidth = Math.max(120, (width - gap) / 2);
        int rightWidth = width - leftWidth - gap;
        if (rightWidth < 96) {
            rightWidth = 96;
            leftWidth = Math.max(120, width - rightWidth - gap);
        }

        int rightX = x + leftWidth + gap;
        int summaryHeight = Math.max(50, Math.min(84, height / 3));
        if (height - summaryHeight - gap < 44) {
            summaryHeight = Math.max(34, height - gap - 44);
        }

        int graphY = y + summaryHeight + gap;
        int graphAreaHeight = Math.max(44, height - summaryHeight - gap);
        StressHistorySnapshot snapshot = summarizeStressHistory(targetSeries, rightWidth - 8);

        drawStressGradeGui(graphics, font, x, y, leftWidth, height, theme, score);
        drawStressSummaryGui(graphics, font, rightX, y, rightWidth, summaryHeight, theme, snapshot);
        drawStressHistoryGui(graphics, font, rightX, graphY, rightWidth, graphAreaHeight, theme, accentColor, snapshot, capacity);
    }

    private static void drawStressGradeTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score) {
        int contentY = drawSectionTexture(image, x, y, width, height, theme, "HEALTH GRADE");

        // With no score, or a grade of "?", only a two-line placeholder is drawn and the dimension
        // list is skipped.
        if (score == null || "?".equals(score.grade())) {
            BitmapFont.drawCentered(image, "Warming up grade", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(image, "Need a live stress sample", x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        // The grade glyph scale is 4 when the area is at least 160x100, 3 when at least 120x84,
        // and 2 otherwise.
        int gradeScale = width >= 160 && height >= 100 ? 4 : width >= 120 && height >= 84 ? 3 : 2;
        int gradeHeight = BitmapFont.textHeight(gradeScale);
        int gradeY = contentY + 5;
        BitmapFont.drawCentered(image, score.grade(), x, gradeY, width, score.gradeColor(), gradeScale);

        // Lines stack from the grade downward: the score 2 pixels below the glyph, the description
        // 10 below that, and the dimension list 12 further.
        int scoreY = gradeY + gradeHeight + 2;
        BitmapFont.drawCentered(image, String.format("%.1f / 100", score.compositeScore()), x, scoreY, width, theme.text, 1);

        String gradeText = describeGrade(score.grade());
        int descriptionY = scoreY + 10;
        // An empty description leaves its line blank, but listY still reserves the space, so rows
        // do not shift.
        if (!gradeText.isEmpty()) {
            BitmapFont.drawCentered(image, gradeText, x, descriptionY, width, theme.dim, 1);
        }

        int listY = descriptionY + 12;
        EfficiencyDimension[] dimensions = EfficiencyDimension.values();
        // All dimension values share the remaining height evenly, with at least 8 pixels per row.
        // For 60 pixels and 5 dimensions, rows are 12 high with 9-pixel bars.
        int remainingHeight = Math.max(24, y + height - listY - 4);
        int rowHeight = Math.max(8, remainingHeight / dimensions.length);
        // The label column is 32% of the width and at least 34 pixels. The bar leaves 26 pixels on
        // the right for the percentage text.
        int labelWidth = Math.max(34, (int) (width * 0.32F));
        int barX = x + labelWidth;
        int barWidth = Math.max(18, width - labelWidth - 26);
        int barHeight = Math.max(4, rowHeight - 3);
        for (int index = 0; index < dimensions.length; index++) {
            EfficiencyDimension dimension = dimensions[index];
            float percent = score.getDimensionPercent(dimension);
            boolean known = score.isKnown(dimension);
            int rowY = listY + index * rowHeight;
            int color = dimensionScoreColor(dimension, percent);

            // Names are cut to (labelWidth - 6)/6 characters, never fewer than 4. Dimensions
            // without data are drawn dim.
            BitmapFont.drawString(image, truncate(dimension.getDisplayName(), Math.max(4, (labelWidth - 6) / 6)),
                    x + 4, rowY + 1, known ? theme.text : theme.dim, 1);
            // The bar track is always drawn, so rows without data still show an empty bar.
            TextureGraphRenderer.fillRect(image, barX, rowY + 2, barWidth, barHeight, theme.grid);

            if (!known) {
                BitmapFont.drawRight(image, "--", x + width - 4, rowY + 1, theme.dim, 1);
            } else {
                // The fill is proportional to percent: barWidth 60 at 45% fills 27 pixels.
                // Math.max keeps a negative percent from producing a negative width.
                int filled = Math.max(0, Math.round(barWidth * percent / 100F));
                if (filled > 0) {
                    TextureGraphRenderer.fillRect(image, barX, rowY + 2, filled, barHeight, color);
                }
                BitmapFont.drawRight(image, String.format("%.0f%%", percent), x + width - 4, rowY + 1, color, 1);
            }
        }
    }

    private static void drawStressGradeGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, EfficiencyScore score) {
        int contentY = drawSectionGui(graphics, font, x, y, width, height, theme, "HEALTH GRADE");

        if (score == null || "?".equals(score.grade())) {
            graphics.drawCenteredString(font, "Warming up grade", x + width / 2, y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need a live stress sample", x + width / 2, y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        // The Gui grade uses only two glyph scales: 3 for areas of at least 220x160, otherwise 2.
        float gradeScale = width >= 220 && height >= 160 ? 3F : 2F;
        int gradeY = contentY + 8;
        graphics.pose().pushPose();
        graphics.pose().translate(x + width / 2F, gradeY, 0F);
        graphics.pose().scale(gradeScale, gradeScale, 1F);
        graphics.drawCenteredString(font, score.grade(), 0, 0, score.gradeColor());
        graphics.pose().popPose();

        // The score line is placed below the scaled grade height plus 4; with lineHeight 9 at
        // scale 2, that is 22 pixels below gradeY.
        int scoreY = gradeY + Math.round(font.lineHeight * gradeScale) + 4;
        graphics.drawCenteredString(font, String.format("%.1f / 100", score.compositeScore()), x + width / 2, scoreY, theme.text);

        String gradeText = describeGrade(score.grade());
        int descriptionY = scoreY + font.lineHeight + 1;
        if (!gradeText.isEmpty()) {
            graphics.drawCenteredString(font, gradeText, x + width / 2, descriptionY, theme.dim);
        }

        int listY = descriptionY + font.lineHeight + 7;
        EfficiencyDimension[] dimensions = EfficiencyDimension.values();
        int remainingHeight = Math.max(40, y + height - listY - 6);
        int rowHeight = Math.max(12, remainingHeight / dimensions.length);
        // The label column is a third of the width, at least 54 pixels, and the bar leaves 40
        // pixels on the right for the value text.
        int labelWidth = Math.max(54, width / 3);
        int barX = x + labelWidth;
        int barWidth = Math.max(28, width - labelWidth - 40);
        int barHeight = Math.max(6, rowHeight - 5);
        for (int index = 0; index < dimensions.length; index++) {
            EfficiencyDimension dimension = dimensions[index];
            float percent = score.getDimensionPercent(dimension);
            boolean known = score.isKnown(dimension);
            int rowY = listY + index * rowHeight;
            int color = dimensionScoreColor(dimension, percent);

            graphics.drawString(font, truncateGui(font, dimension.getDisplayName(), labelWidth - 6), x + 4, rowY + 1,
                    known ? theme.text : theme.dim);
            graphics.fill(barX, rowY + 2, barX + barWidth, rowY + 2 + barHeight, theme.grid);
            // Unlike the texture version, the Gui track gets a border, so an empty bar stays
            // visible against the panel.
            borderGui(graphics, barX, rowY + 2, barWidth, barHeight, theme.border);

            if (!known) {
                // Unknown rows show "no data" inside the track rather than a value at the right
                // edge.
                graphics.drawString(font, "no data", barX + 3, rowY + 1, theme.dim);
            } else {
                int filled = Math.max(0, Math.round(barWidth * percent / 100F));
                if (filled > 0) {
                    graphics.fill(barX, rowY + 2, barX + filled, rowY + 2 + barHeight, color);
                }
                String value = String.format("%.0f%%", percent);
                // The value is right-aligned by measuring its rendered width and subtracting it
                // from the inner right edge.
                graphics.drawString(font, value, x + width - 4 - font.width(value), rowY + 1, color);
            }
        }
    }

    private static void drawStressSummaryTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, StressHistorySnapshot snapshot) {
        // drawSectionTexture returns the top of the content area. The cards form a 2x2 grid with
        // 4-pixel gaps, and the right and bottom cards take whatever is left over. For innerWidth
        // 101, the left card is 48 wide and the right card 49.
        int innerY = drawSectionTexture(image, x, y, width, height, theme, "RECENT SU");
        int innerX = x + 3;
        innerY += 2;
        int innerWidth = width - 6;
        int innerHeight = Math.max(14, y + height - innerY - 3);
        int cardWidth = Math.max(22, (innerWidth - 4) / 2);
        int cardHeight = Math.max(12, (innerHeight - 4) / 2);

        // PEAK uses a fixed color constant; the other cards take their colors from the theme or
        // from deltaColor.
        drawMetricCardTexture(image, innerX, innerY, cardWidth, cardHeight, "PEAK",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.peak()) : "--", theme, ALERT_AMBER);
        drawMetricCardTexture(image, innerX + cardWidth + 4, innerY, innerWidth - cardWidth - 4, cardHeight, "AVG",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.average()) : "--", theme, theme.accent);
        drawMetricCardTexture(image, innerX, innerY + cardHeight + 4, cardWidth, innerHeight - cardHeight - 4, "RANGE",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.range()) : "--", theme, theme.text);
        // DELTA needs at least two samples. deltaColor also receives the sample count, so it sees
        // the same condition.
        drawMetricCardTexture(image, innerX + cardWidth + 4, innerY + cardHeight + 4, innerWidth - cardWidth - 4,
            innerHeight - cardHeight - 4, "DELTA",
            snapshot.sampleCount() >= 2 ? formatSignedCompact(snapshot.delta()) : "--", theme,
            deltaColor(snapshot.delta(), snapshot.sampleCount()));
    }

    private static void drawStressSummaryGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, StressHistorySnapshot snapshot) {
        // The Gui summary uses the same 2x2 grid with 4-pixel insets and 6-pixel gaps between
        // cards.
        int innerY = drawSectionGui(graphics, font, x, y, width, height, theme, "RECENT SU");
        int innerX = x + 4;
        innerY += 2;
        int innerWidth = width - 8;
        // The inner height is at least 20 and each card at least 30x18, so the grid keeps a usable
        // size when the section is short.
        int innerHeight = Math.max(20, y + height - innerY - 4);
        int cardWidth = Math.max(30, (innerWidth - 6) / 2);
        int cardHeight = Math.max(18, (innerHeight - 6) / 2);

        drawMetricCardGui(graphics, font, innerX, innerY, cardWidth, cardHeight, "PEAK",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.peak()) : "--", theme, ALERT_AMBER);
        drawMetricCardGui(graphics, font, innerX + cardWidth + 6, innerY, innerWidth - cardWidth - 6, cardHeight, "AVG",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.average()) : "--", theme, theme.accent);
        drawMetricCardGui(graphics, font, innerX, innerY + cardHeight + 6, cardWidth, innerHeight - cardHeight - 6, "RANGE",
            snapshot.sampleCount() > 0 ? formatCompact(snapshot.range()) : "--", theme, theme.text);
        drawMetricCardGui(graphics, font, innerX + cardWidth + 6, innerY + cardHeight + 6, innerWidth - cardWidth - 6,
            innerHeight - cardHeight - 6, "DELTA",
            snapshot.sampleCount() >= 2 ? formatSignedCompact(snapshot.delta()) : "--", theme,
            deltaColor(snapshot.delta(), snapshot.sampleCount()));
    }

    /**
     * Wraps the deck with the director's own labels. The state's label and color drive the mode
     * badge and, in the compact view, the title line.
     */
    private record AerolineDirectorReadout(AeroFlightDeckReadout deck, String modeLabel, String subtitle,
        String orderText, String footerText, String rangeText, StateInfo state) {
    }

    /**
     * One pose for drawing the window. The texture path builds it directly from the deck, while
     * the GUI paths get it from AerolineAnimationState.sample.
     */
    private record AerolineAnimatedFrame(float pitch, float bank, float trimNorm, float planNorm) {
    }

    private static void drawStressHistoryTexture(NativeImage panelImage, int x, int y, int width, int height,
            DisplayTheme theme, int accent, StressHistorySnapshot snapshot, float capacity) {
        // The returned value is the first row below the section title, so the graph starts under
        // the header.
        int graphTop = drawSectionTexture(panelImage, x, y, width, height, theme, "SU HISTORY");
        String durationLabel = formatDurationCompact(snapshot.windowSeconds());
        if (!durationLabel.isEmpty()) {
            BitmapFont.drawRight(panelImage, durationLabel, x + width - 4, y + 3, theme.dim, 1);
        }

        int graphX = x + 4;
        int graphY = graphTop + 2;
        int graphW = width - 8;
        // A floor of 8 rows keeps the graph drawable even when the section is shorter than its
        // header allows.
        int graphH = Math.max(8, y + height - graphY - 3);
        // With fewer than two samples there is no segment to draw. The graph code also reads
        // data[0] and divides by data.length - 1, so it must not be reached with zero or one
        // sample.
        if (snapshot.sampleCount() < 2) {
            BitmapFont.drawCentered(panelImage, "Warming up history", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(panelImage, "Need more SU samples", x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        drawStressHistoryGraphTexture(panelImage, graphX, graphY, graphW, graphH, snapshot.data(),
            capacity, accent, ALERT_AMBER, theme.grid);
    }

    private static void drawStressHistoryGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, int accent, StressHistorySnapshot snapshot, float capacity) {
        // Mirrors the texture version, but the GUI header returns 15 rows and the graph keeps at
        // least 12 rows.
        int graphTop = drawSectionGui(graphics, font, x, y, width, height, theme, "SU HISTORY");
        String durationLabel = formatDurationCompact(snapshot.windowSeconds());
        if (!durationLabel.isEmpty()) {
            graphics.drawString(font, durationLabel, x + width - 4 - font.width(durationLabel), y + 3, theme.dim);
        }

        int graphX = x + 4;
        int graphY = graphTop + 2;
        int graphW = width - 8;
        // Taller minimum than the texture path because GUI text rows are taller.
        int graphH = Math.max(12, y + height - graphY - 3);
        if (snapshot.sampleCount() < 2) {
            graphics.drawCenteredString(font, "Warming up history", x + width / 2, y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need more SU samples", x + width / 2, y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        drawStressHistoryGraphGui(graphics, graphX, graphY, graphW, graphH, snapshot.data(),
            capacity, accent, ALERT_AMBER, theme.grid);
    }

    /**
     * Scales the samples into the box: the vertical range spans every sample and the capacity,
     * then each point maps through mapToY.
     */
    private static void drawStressHistoryGraphTexture(NativeImage image, int x, int y, int width, int height,
            float[] data, float capacity, int accent, int capacityColor, int gridColor) {
        float minValue = Float.MAX_VALUE;
        float maxValue = -Float.MAX_VALUE;
        for (float value : data) {
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        // Folding capacity into the range guarantees the capacity line lands inside the box. A
        // capacity of zero or less is ignored and no line is drawn for it.
        if (capacity > 0.0f) {
            minValue = Math.min(minValue, capacity);
            maxValue = Math.max(maxValue, capacity);
        }
        // A flat series would give a zero span. Example: all samples at 100 and no capacity gives
        // pad max(1, 10 + 1) = 11, so the range becomes 94.5 to 105.5 with the line centred.
        if (maxValue - minValue < 0.001f) {
            float pad = Math.max(1.0f, Math.abs(maxValue) * 0.1f + 1.0f);
            minValue -= pad * 0.5f;
            maxValue = minValue + pad;
        }

        // Three grid lines at the quarters. Example: height 41 puts them at y+10, y+20 and y+30.
        for (int i = 1; i < 4; i++) {
            int gy = y + (height - 1) * i / 4;
            TextureGraphRenderer.drawLine(image, x, gy, x + width, gy, darken(gridColor, 0.95f));
        }
        if (capacity > 0.0f) {
            int cy = mapToY(capacity, minValue, maxValue, y, height);
            TextureGraphRenderer.drawLine(image, x, cy, x + width, cy, darken(capacityColor, 0.9f));
        }

        int lastPixelX = x;
        int lastPixelY = mapToY(data[0], minValue, maxValue, y, height);
        for (int i = 1; i < data.length; i++) {
            // Spreads the samples evenly so the last one lands on the right edge. Example: 5
            // samples over width 101 give offsets 25, 50, 75 and 100.
            int px = x + i * (width - 1) / (data.length - 1);
            int py = mapToY(data[i], minValue, maxValue, y, height);
            TextureGraphRenderer.drawLine(image, lastPixelX, lastPixelY, px, py, accent);
            lastPixelX = px;
            lastPixelY = py;
        }
        // The filled dot marks the newest sample at the end of the line.
        TextureGraphRenderer.fillCircle(image, lastPixelX, lastPixelY, 2, accent);
    }

    /**
     * Same scaling as the texture graph. Horizontal lines are 1-row fills, and the newest sample
     * is marked with a 3x3 square instead of a circle.
     */
    private static void drawStressHistoryGraphGui(GuiGraphics graphics, int x, int y, int width, int height,
            float[] data, float capacity, int accent, int capacityColor, int gridColor) {
        float minValue = Float.MAX_VALUE;
        float maxValue = -Float.MAX_VALUE;
        for (float value : data) {
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }
        if (capacity > 0.0f) {
            minValue = Math.min(minValue, capacity);
            maxValue = Math.max(maxValue, capacity);
        }
        if (maxValue - minValue < 0.001f) {
            float pad = Math.max(1.0f, Math.abs(maxValue) * 0.1f + 1.0f);
            minValue -= pad * 0.5f;
            maxValue = minValue + pad;
        }

        for (int i = 1; i < 4; i++) {
            int gy = y + (height - 1) * i / 4;
            graphics.fill(x, gy, x + width, gy + 1, darken(gridColor, 0.95f));
        }
        if (capacity > 0.0f) {
            int cy = mapToY(capacity, minValue, maxValue, y, height);
            graphics.fill(x, cy, x + width, cy + 1, darken(capacityColor, 0.9f));
        }

        int lastX = x;
        int lastY = mapToY(data[0], minValue, maxValue, y, height);
        for (int i = 1; i < data.length; i++) {
            int px = x + i * (width - 1) / (data.length - 1);
            int py = mapToY(data[i], minValue, maxValue, y, height);
            drawLineGui(graphics, lastX, lastY, px, py, accent);
            lastX = px;
            lastY = py;
        }
        graphics.fill(lastX - 1, lastY - 1, lastX + 2, lastY + 2, accent);
    }

    /**
     * Paints the background, border and a one-row highlight under the top edge, then the title.
     * Returns y + 13 as the content start.
     */
    private static int drawSectionTexture(NativeImage image, int x, int y, int width, int height,
            DisplayTheme theme, String title) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 1, brighten(theme.border, 1.08f));
        BitmapFont.drawString(image, title, x + 4, y + 3, theme.dim, 1);
        return y + 13;
    }

    /**
     * The GUI header highlight is two rows tall (y+1 to y+3), and content starts at y + 15.
     */
    private static int drawSectionGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            DisplayTheme theme, String title) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 3, brighten(theme.border, 1.08f));
        graphics.drawString(font, title, x + 4, y + 3, theme.dim);
        return y + 15;
    }

    /**
     * Turns a stored series into the numbers and samples the history section draws. A null series
     * returns an empty snapshot so callers never need a null check.
     */
    private static StressHistorySnapshot summarizeStressHistory(TimeSeriesStore series, int fallbackWindowSeconds) {
        if (series == null) {
            return new StressHistorySnapshot(new float[0], 0.0f, 0.0f, 0.0f, 0.0f, 0, 0);
        }
        // The requested window is the fallback clamped to at least 40, halved, then held within 45
        // to 240. Examples: 600 gives 240, 60 gives 45 and 200 gives 100.
        float[] data = series.getDataForTimeScale(Math.max(45, Math.min(240, Math.max(40, fallbackWindowSeconds) / 2)));
        if (data.length == 0) {
            return new StressHistorySnapshot(data, 0.0f, 0.0f, 0.0f, 0.0f, 0, 0);
        }
        float peak = data[0];
        float min = data[0];
        float total = 0.0f;
        for (float value : data) {
            min = Math.min(min, value);
            peak = Math.max(peak, value);
            total += value;
        }
        // Positive when the newest sample is above the oldest. A single sample gives 0.
        float delta = data.length >= 2 ? data[data.length - 1] - data[0] : 0.0f;
        // Intervals times ticks per sample, divided by 20 ticks per second. Example: 61 samples at
        // 20 ticks each give 60 s. The interval is floored at 1, and integer division drops
        // partial seconds.
        int seconds = Math.max(0, data.length - 1) * Math.max(1, series.getSampleIntervalTicks()) / 20;
        return new StressHistorySnapshot(data, peak, total / data.length, peak - min, delta, seconds, data.length);
    }

    private static String describeGrade(String grade) {
        return GradeScale.phraseFor(grade);
    }

    /**
     * Only magnitudes reach formatCompact, and the sign is added explicitly. Exactly zero prints
     * as "0" with no sign.
     */
    private static String formatSignedCompact(float value) {
        if (value > 0.0f) {
            return "+" + formatCompact(value);
        }
        if (value < 0.0f) {
            return "-" + formatCompact(-value);
        }
        return "0";
    }

    private static String formatBlocksPerSecond(float speed) {
        return formatCompact(speed) + " b/s";
    }

    private static String formatSignedBlocksPerSecond(float speed) {
        return formatSignedCompact(speed) + " b/s";
    }

    /**
     * The empty string for zero or negative input is what callers test to skip the label.
     * Examples: 3725 gives "1h 2m" (seconds dropped), 125 gives "2m 5s" and 42 gives "42s".
     */
    private static String formatDurationCompact(int seconds) {
        if (seconds <= 0) {
            return "";
        }
        if (seconds >= 3600) {
            return String.format("%dh %dm", seconds / 3600, (seconds % 3600) / 60);
        }
        if (seconds >= 60) {
            return String.format("%dm %ds", seconds / 60, seconds % 60);
        }
        return seconds + "s";
    }

    /**
     * Three bands: 80 and above uses the dimension's own bar color. From 50 up to 80 it blends
     * amber toward that color by (score - 50) / 30, so 65 is halfway. Below 50 it blends red
     * toward amber by score / 50.
     */
    private static int dimensionScoreColor(EfficiencyDimension dimension, float score) {
        if (score >= 80.0f) {
            return dimension.getBarColor();
        }
        if (score >= 50.0f) {
            return mixColor(0xFFFFAA00, dimension.getBarColor(), (score - 50.0f) / 30.0f);
        }
        return mixColor(DANGER_RED, 0xFFFFAA00, score / 50.0f);
    }

    /**
     * White means there is not enough history to judge. A falling or flat delta shares the amber
     * tone, while a rise uses the same orange as the capacity line.
     */
    private static int deltaColor(float delta, int sampleCount) {
        if (sampleCount < 2) {
            return 0xFFFFFFFF;
        }
        if (Math.abs(delta) < 0.001f) {
            return SAFE_ORANGE;
        }
        return delta > 0.0f ? ALERT_AMBER : SAFE_ORANGE;
    }

    /**
     * Draws a bar that grows left or right from a centre tick. The value is divided by scale and
     * clamped to [-1, 1], and the scale is floored at 0.001 so a zero scale cannot divide by zero.
     */
    private static void drawCenteredBarTexture(NativeImage image, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        int centerX = x + width / 2;
        TextureGraphRenderer.fillRect(image, centerX, y + 2, 1, Math.max(1, height - 4), theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        // Example: width 60, value -5 and scale 10 give -0.5 of a 27-pixel half span. Math.round
        // makes that 14 pixels filled leftward from centerX - 14.
        int fillWidth = Math.round((width / 2 - 3) * Math.abs(normalized));
        if (fillWidth <= 0) {
            return;
        }
        // Positive fills start one pixel right of centre so the centre tick stays visible.
        int left = normalized >= 0.0f ? centerX + 1 : centerX - fillWidth;
        TextureGraphRenderer.fillRect(image, left, y + 3, fillWidth, Math.max(1, height - 6), color);
    }

    /**
     * GUI form of the centred bar. fill takes end coordinates, so the right edge is left +
     * fillWidth.
     */
    private static void drawCenteredBarGui(GuiGraphics graphics, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerX = x + width / 2;
        graphics.fill(centerX, y + 2, centerX + 1, y + height - 2, theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        int fillWidth = Math.round((width / 2 - 3) * Math.abs(normalized));
        if (fillWidth <= 0) {
            return;
        }
        int left = normalized >= 0.0f ? centerX + 1 : centerX - fillWidth;
        graphics.fill(left, y + 3, left + fillWidth, y + height - 3, color);
    }

    /**
     * Vertical form: positive values grow upward from centerY, and negative ones grow downward
     * starting one row below the centre line.
     */
    private static void drawCenteredVerticalBarGui(GuiGraphics graphics, int x, int y, int width, int height,
            float value, float scale, DisplayTheme theme, int color) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerY = y + height / 2;
        graphics.fill(x + 2, centerY, x + width - 2, centerY + 1, theme.border);
        float normalized = Math.max(-1.0f, Math.min(1.0f, value / Math.max(0.001f, scale)));
        int fillHeight = Math.round((height / 2 - 3) * Math.abs(normalized));
        if (fillHeight <= 0) {
            return;
        }
        if (normalized >= 0.0f) {
            graphics.fill(x + 3, centerY - fillHeight, x + width - 3, centerY, color);
        } else {
            graphics.fill(x + 3, centerY + 1, x + width - 3, centerY + 1 + fillHeight, color);
        }
    }

    /**
     * The texture view captures a frame straight from the deck with no per-controller state, so it
     * shows each refresh as a still pose.
     */
    private static void renderAerolineDirectorTexture(NativeImage panelImage, SourceSelection selection,
            DisplayTheme theme, long gameTime) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        AerolineAnimatedFrame frame = captureAerolineFrame(deck);
        int width = panelImage.getWidth();
        int height = panelImage.getHeight();
        // Margins, badge width and title scale follow the image width, and the title doubles in
        // size from 360 pixels wide.
        int outerMargin = Math.max(8, width / 30);
        int titleScale = width >= 360 ? 2 : 1;
        int badgeWidth = Math.max(84, Math.min(118, width / 4));
        int titleHeight = BitmapFont.textHeight(titleScale);

        BitmapFont.drawString(panelImage, "AEROLINE DIRECTOR", outerMargin, outerMargin, theme.text, titleScale);
        int subtitleY = outerMargin + titleHeight + 3;
        // The subtitle budget is a character count: the width left beside the badge divided by 6,
        // and never fewer than 14 characters.
        BitmapFont.drawString(panelImage,
            truncate(readout.subtitle(), Math.max(14, (width - outerMargin * 2 - badgeWidth - 12) / 6)),
            outerMargin, subtitleY, theme.dim, 1);
        drawBadgeTexture(panelImage, width - outerMargin - badgeWidth, outerMargin + 1, badgeWidth, 12,
            readout.modeLabel(), readout.state().color);

        int statusY = subtitleY + 11;
        drawAerolineStatusStripTexture(panelImage, outerMargin, statusY, width - outerMargin * 2, theme, deck);

        // The footer takes at least 52 rows or a quarter of the height. The cards window fills the
        // space between the status strip and the footer, with at least 52 rows.
        int footerHeight = Math.max(52, height / 4);
        int cardsY = statusY + 14;
        int cardsHeight = Math.max(52, height - outerMargin - footerHeight - cardsY - 4);
        drawAerolineDirectorWindowTexture(panelImage, outerMargin, cardsY, width - outerMargin * 2, cardsHeight,
            readout, frame, theme, gameTime);
        drawAerolineFooterTexture(panelImage, outerMargin, height - outerMargin - footerHeight,
            width - outerMargin * 2, footerHeight, readout, deck, theme);
    }

    private static void renderAerolineDirectorGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BlockPos controllerPos, SourceSelection selection, DisplayTheme theme, long gameTime, float partialTick) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        // Capture must run before sample so the frame reflects this tick's deck before the partial
        // tick blends it.
        AerolineAnimationState animation = AEROLINE_ANIMATION.computeIfAbsent(controllerPos.immutable(), ignored -> new AerolineAnimationState());
        animation.capture(deck, gameTime);
        AerolineAnimatedFrame frame = animation.sample(partialTick);

        // The margin scales more gently than the texture path (width / 48), since GUI coordinates
        // are not image pixels.
        int outerMargin = Math.max(8, width / 48);
        int top = y + outerMargin;
        int badgeWidth = Math.max(86, Math.min(126, width / 4));

        graphics.drawString(font, "AEROLINE DIRECTOR", x + outerMargin, top, theme.text);
        int subtitleY = top + font.lineHeight + 2;
        // Truncation here measures the rendered text width with the font rather than counting
        // characters.
        graphics.drawString(font, truncateGui(font, readout.subtitle(), Math.max(40, width - badgeWidth - outerMargin * 3)),
            x + outerMargin, subtitleY, theme.dim);
        drawBadgeGui(graphics, font, x + width - outerMargin - badgeWidth, top - 1, badgeWidth, 14,
            readout.modeLabel(), readout.state().color);

        int statusY = subtitleY + font.lineHeight + 1;
        drawAerolineStatusStripGui(graphics, font, x + outerMargin, statusY, width - outerMargin * 2, theme, deck);

        int footerHeight = Math.max(62, height / 4);
        int cabinTop = statusY + 15;
        int cabinHeight = Math.max(60, y + height - footerHeight - outerMargin - cabinTop);
        drawAerolineDirectorWindowGui(graphics, font, x + outerMargin, cabinTop, width - outerMargin * 2, cabinHeight,
            readout, frame, theme, gameTime + (long) partialTick);
        drawAerolineFooterGui(graphics, font, x + outerMargin, y + height - footerHeight - outerMargin,
            width - outerMargin * 2, footerHeight, readout, deck, theme);
    }

    /**
     * Compact pinned layout: state line and badge, order text, status line, a horizon view, then
     * three metric cards along the bottom. Colors pass through applyPinnedHudOpacity, while the
     * badge keeps the raw state color.
     */
    private static void renderAerolineDirectorCompactGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BlockPos controllerPos, SourceSelection selection, DisplayTheme theme, long gameTime, float partialTick) {
        AerolineDirectorReadout readout = resolveAerolineDirectorReadout(selection);
        AeroFlightDeckReadout deck = readout.deck();
        AerolineAnimationState animation = AEROLINE_ANIMATION.computeIfAbsent(controllerPos.immutable(), ignored -> new AerolineAnimationState());
        animation.capture(deck, gameTime);
        AerolineAnimatedFrame frame = animation.sample(partialTick);

        int outerMargin = PINNED_HUD_PAD;
        int badgeWidth = Math.min(PINNED_HUD_BADGE_W, Math.max(78, width / 3));
        int titleY = y + outerMargin - 1;
        graphics.drawString(font, truncateGui(font, sentenceCase(readout.state().label), width - outerMargin * 2 - badgeWidth - 6),
            x + outerMargin, titleY, applyPinnedHudOpacity(readout.state().color));
        drawBadgeGui(graphics, font, x + width - outerMargin - badgeWidth, titleY - 1, badgeWidth, 14,
            sentenceCase(readout.modeLabel()), readout.state().color);

        String orderText = truncateGui(font, sentenceCase(readout.orderText()), width - outerMargin * 2);
        graphics.drawString(font, orderText, x + outerMargin, titleY + font.lineHeight + 2, applyPinnedHudOpacity(theme.text));
        String statusText = truncateGui(font, buildPinnedAerolineStatusLine(deck), width - outerMargin * 2);
        graphics.drawString(font, statusText, x + outerMargin, titleY + (font.lineHeight + 2) * 2, applyPinnedHudOpacity(theme.dim));

        int footerCardHeight = 38;
        int footerY = y + height - outerMargin - footerCardHeight;
        // The horizon starts below the three text rows plus a 5-row gap and fills down to 6 rows
        // above the cards, with at least 68 rows.
        int heroY = titleY + (font.lineHeight + 2) * 3 + 5;
        int heroHeight = Math.max(68, footerY - 6 - heroY);
        drawAerolineCompactHorizonGui(graphics, font, x + outerMargin, heroY, width - outerMargin * 2, heroHeight, readout, frame, theme);

        // Three cards with two 6-pixel gaps. The third card takes whatever width is left,
        // absorbing the rounding. Example: an inner width of 188 gives cards of 58, 58 and 60.
        int cardWidth = (width - outerMargin * 2 - 12) / 3;
        int footerX = x + outerMargin;
        drawPinnedMetricCardGui(graphics, font, footerX, footerY, cardWidth, footerCardHeight,
            "Turn", buildPinnedAeroCourseValue(deck), buildPinnedAerolineCourseDetail(deck),
            theme, aeroPlanColor(deck, theme), 1.0f);
        drawPinnedMetricCardGui(graphics, font, footerX + cardWidth + 6, footerY, cardWidth, footerCardHeight,
            "Altitude", buildPinnedAerolineAltitudeValue(deck), buildPinnedAerolineAltitudeDetail(deck),
            theme, aeroAltitudeColor(deck, theme), 1.1f);
        drawPinnedMetricCardGui(graphics, font, footerX + (cardWidth + 6) * 2, footerY,
            width - outerMargin * 2 - (cardWidth + 6) * 2, footerCardHeight,
            "Climb", buildPinnedAerolineClimbValue(deck), buildPinnedAerolineClimbDetail(deck),
            theme, aeroVerticalVelocityColor(deck, theme), 1.1f);
    }

    /**
     * Compact on-screen attitude panel: a pitch/bank strap on top, then a rotating pitch ladder
     * with a plane marker, a range banner and a cue footer. Every colour passes through
     * applyPinnedHudOpacity, unlike the larger director window methods.
     */
    private static void drawAerolineCompactHorizonGui(GuiGraphics graphics, Font font, int x, int y, int width, int
        height, AerolineDirectorReadout readout, AerolineAnimatedFrame animatedFrame, DisplayTheme theme) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        graphics.fill(x, y, x + width, y + height, applyPinnedHudOpacity(darken(theme.graphBg, 0.88f)));
        borderGui(graphics, x, y, width, height, theme.border);
        int centerX = x + width / 2;
        // Strap height is height/5 clamped to 14..20; for example height 80 gives strap 16,
        // horizonTop y+20 and horizonHeight 80-16-8 = 56.
        int strapHeight = Math.max(14, Math.min(20, height / 5));
        int horizonTop = y + strapHeight + 4;
        int horizonHeight = Math.max(30, height - strapHeight - 8);
        graphics.drawString(font, "Pitch " + aeroPitchValue(deckReadout), x + COMPACT_HORIZON_LABEL_PAD, y + 3, applyPinnedHudOpacity(theme.text));
        String bankValue = "Bank " + aeroBankValue(deckReadout);
        graphics.drawString(font, bankValue, x + width - COMPACT_HORIZON_LABEL_PAD - font.width(bankValue), y + 3, applyPinnedHudOpacity(theme.text));

        int compassY = y + strapHeight - 2;
        int compassHalfWidth = Math.max(16, width / 2 - 20);
        // Ticks every 10 degrees from -90 to 90, taller every 30; width 120 gives compassHalfWidth
        // 40, so the 30 degree tick lands at centre+13.
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerX + Math.round(compassHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 5 : 3;
            graphics.fill(tickX, compassY - tickHeight, tickX + 1, compassY + 1, applyPinnedHudOpacity(theme.border));
        }
        // Bank is clamped to ±1 of full scale so the pointer stays on the strap when bank exceeds
        // ±90 degrees.
        int referenceX = centerX + Math.round(compassHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        graphics.fill(referenceX - 1, y + 2, referenceX + 2, y + strapHeight - 2, applyPinnedHudOpacity(deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim));

        graphics.fill(x + 2, horizonTop, x + width - 2, horizonTop + horizonHeight, applyPinnedHudOpacity(darken(theme.graphBg, 0.82f)));
        // Without a gimbal feed there is no attitude to draw, so the method shows a notice and
        // returns before the ladder, markers, range banner and footer.
        if (deckReadout.gimbal == null) {
            graphics.drawCenteredString(font, "Attitude offline", centerX, horizonTop + horizonHeight / 2 - font.lineHeight / 2,
                    applyPinnedHudOpacity(theme.text));
            graphics.drawCenteredString(font, "Bind a live gimbal feed", centerX,
                    horizonTop + horizonHeight / 2 + font.lineHeight + 2, applyPinnedHudOpacity(theme.dim));
            return;
        }

        int centerY = horizonTop + horizonHeight / 2;
        int gridColor = mixColor(theme.accent, theme.text, 0.35f);
        int planColor = mixColor(theme.accent, SAFE_ORANGE, 0.20f);
        // cosine and sine give the direction along each ladder line at the current bank; (normalX,
        // normalY) is perpendicular to it and carries the pitch offset.
        float bankRadians = (float) Math.toRadians(animatedFrame.bank());
        float cosine = (float) Math.cos(bankRadians);
        float sine = (float) Math.sin(bankRadians);
        float normalX = -sine;
        float normalY = cosine;
        // At least 0.9 px per degree; horizonHeight 56 gives about 1.33, so roughly ±21 degrees of
        // ladder fits in the band.
        float pixelsPerDegree = Math.max(0.9f, horizonHeight / 42.0f);
        for (int deg = -40; deg <= 40; deg += 5) {
            // The offset is (pitch - deg) scaled along the normal, so the rung equal to the
            // current pitch passes through the centre. With pitch 10 and no bank, the 0 degree
            // rung sits about 13 px below centre.
            float signedOffset = (animatedFrame.pitch() - deg) * pixelsPerDegree;
            float lineCenterX = centerX + normalX * signedOffset;
            float lineCenterY = centerY + normalY * signedOffset;
            boolean major = deg % 10 == 0;
            // The zero rung is longest, then the 10 degree rungs, then the 5 degree ones; the
            // value is halved when placing endpoints, so it is the full rung length.
            float halfWidth = deg == 0 ? width * 0.64f : major ? width * 0.40f : width * 0.22f;
            drawLineGui(graphics,
                    Math.round(lineCenterX - cosine * halfWidth * 0.5f), Math.round(lineCenterY - sine * halfWidth * 0.5f),
                    Math.round(lineCenterX + cosine * halfWidth * 0.5f), Math.round(lineCenterY + sine * halfWidth * 0.5f),
                    deg == 0 ? theme.accent : major ? gridColor : theme.dim);
        }

        // The plane marker moves right with planNorm and up with trimNorm (negated because screen
        // Y grows downward), within the band half-size minus margins, with floors of 8 and 6 px.
        int planeX = centerX + Math.round(animatedFrame.planNorm() * Math.max(8, width / 2 - 24));
        int planeY = centerY - Math.round(animatedFrame.trimNorm() * Math.max(6, horizonHeight / 2 - 18));
        drawLineGui(graphics, planeX - 12, planeY, planeX + 12, planeY, planColor);
        drawLineGui(graphics, planeX, planeY - 10, planeX, planeY + 10, planColor);
        // The fixed centre reticle is drawn after the plane marker so it stays on top, with a 4 px
        // gap each side of centre.
        drawLineGui(graphics, centerX - 16, centerY, centerX - 4, centerY, theme.text);
        drawLineGui(graphics, centerX + 4, centerY, centerX + 16, centerY, theme.text);
        drawLineGui(graphics, centerX, centerY - 5, centerX, centerY + 5, theme.text);
        graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, applyPinnedHudOpacity(theme.text));
        graphics.drawCenteredString(font, truncateGui(font, buildPinnedAerolineRangeBanner(readout), width - 12),
                centerX, horizonTop + 4, applyPinnedHudOpacity(aeroRangeColor(deckReadout, theme)));

        // Cue label on the left and value on the right share the bottom line, each truncated to
        // about half the width so they do not meet.
        int footerY = horizonTop + horizonHeight - font.lineHeight - 4;
        String cueLabel = truncateGui(font, buildPinnedAerolineCueLabel(deckReadout), Math.max(32, width / 2 - 12));
        graphics.drawString(font, cueLabel, x + COMPACT_HORIZON_LABEL_PAD, footerY, applyPinnedHudOpacity(theme.dim));
        String cueValue = truncateGui(font, buildPinnedAerolineCueValue(deckReadout), Math.max(28, width / 2 - 12));
        graphics.drawString(font, cueValue, x + width - COMPACT_HORIZON_LABEL_PAD - font.width(cueValue), footerY,
                applyPinnedHudOpacity(aeroPlanColor(deckReadout, theme)));
    }

    /**
     * Texture status strip of six labelled slots; labels and the colours from aerolineStatusColors
     * are matched by index. Width 200 gives slots of (200-20)/6 = 30 px, never under 26.
     */
    private static void drawAerolineStatusStripTexture(NativeImage image, int x, int y, int width, DisplayTheme theme,
                                                       AeroFlightDeckReadout deckReadout) {
        String[] labels = {"ATT", "NAV", "DOCK", "HELM", "RNG", "LIFT"};
        int[] colors = aerolineStatusColors(deckReadout, theme);
        int gap = 4;
        int itemWidth = Math.max(26, (width - gap * (labels.length - 1)) / labels.length);
        int itemX = x;
        for (int i = 0; i < labels.length; i++) {
            TextureGraphRenderer.fillRect(image, itemX, y, itemWidth, 11, darken(theme.graphBg, 0.90f));
            TextureGraphRenderer.drawBorder(image, itemX, y, itemWidth, 11, 1, theme.border);
            TextureGraphRenderer.fillCircle(image, itemX + 5, y + 5, 2, colors[i]);
            BitmapFont.drawString(image, labels[i], itemX + 11, y + 2,
                    colors[i] == POWER_OFF ? theme.dim : theme.text, 1);
            itemX += itemWidth + gap;
        }
    }

    /**
     * On-screen twin of the texture strip: slots are 12 px high and at least 28 wide, with a
     * square dot in place of the circle, and no pinned opacity is applied.
     */
    private static void drawAerolineStatusStripGui(GuiGraphics graphics, Font font, int x, int y, int width,
                                                   DisplayTheme theme, AeroFlightDeckReadout deckReadout) {
        String[] labels = {"ATT", "NAV", "DOCK", "HELM", "RNG", "LIFT"};
        int[] colors = aerolineStatusColors(deckReadout, theme);
        int gap = 4;
        int itemWidth = Math.max(28, (width - gap * (labels.length - 1)) / labels.length);
        int itemX = x;
        for (int i = 0; i < labels.length; i++) {
            graphics.fill(itemX, y, itemX + itemWidth, y + 12, darken(theme.graphBg, 0.90f));
            borderGui(graphics, itemX, y, itemWidth, 12, theme.border);
            graphics.fill(itemX + 4, y + 4, itemX + 9, y + 9, colors[i]);
            graphics.drawString(font, labels[i], itemX + 12, y + 2,
                    colors[i] == POWER_OFF ? theme.dim : theme.text);
            itemX += itemWidth + gap;
        }
    }

    /**
     * Texture footer: order text in the state colour, footer text dimmed, then two legend columns.
     * Text is cut by character count, (width-10)/6 with a floor of 14; width 130 allows 20
     * characters.
     */
    private static void drawAerolineFooterTexture(NativeImage image, int x, int y, int width, int height,
                                                  AerolineDirectorReadout readout, AeroFlightDeckReadout deckReadout,
                                                  DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.90f));
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1, theme.border);
        BitmapFont.drawCentered(image, truncate(readout.orderText(), Math.max(14, (width - 10) / 6)), x, y + 3, width,
                readout.state().color, 1);
        BitmapFont.drawCentered(image, truncate(readout.footerText(), Math.max(14, (width - 10) / 6)), x, y + 13, width,
                theme.dim, 1);

        int xLeft = x + 6;
        // Two columns with an 8 px gutter; width 130 gives columnWidth 55, so the right column
        // starts at x+69. Rows start at y+25 and step 10 px, and each row supplies its left and
        // right cell as row[0] and row[1].
        int columnWidth = Math.max(24, (width - 8 - 12) / 2);
        int xRight = x + 6 + columnWidth + 8;
        int lineY = y + 25;
        for (String[] row : buildAerolineLegendRows(deckReadout)) {
            BitmapFont.drawString(image, truncate(row[0], Math.max(8, columnWidth / 6)), xLeft, lineY, theme.text, 1);
            BitmapFont.drawString(image, truncate(row[1], Math.max(8, columnWidth / 6)), xRight, lineY, theme.text, 1);
            lineY += 10;
        }
    }

    /**
     * On-screen footer: text is truncated by measured font width, not character count, and lines
     * step by font.lineHeight+1.
     */
    private static void drawAerolineFooterGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                              AerolineDirectorReadout readout, AeroFlightDeckReadout deckReadout,
                                              DisplayTheme theme) {
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.90f));
        borderGui(graphics, x, y, width, height, theme.border);
        graphics.drawCenteredString(font, truncateGui(font, readout.orderText(), width - 10), x + width / 2, y + 4,
                readout.state().color);
        graphics.drawCenteredString(font, truncateGui(font, readout.footerText(), width - 10), x + width / 2,
                y + 4 + font.lineHeight + 1, theme.dim);

        int xLeft = x + 6;
        int columnWidth = Math.max(40, (width - 8 - 12) / 2);
        int xRight = x + 6 + columnWidth + 8;
        int lineY = y + 6 + (font.lineHeight + 1) * 2;
        for (String[] row : buildAerolineLegendRows(deckReadout)) {
            graphics.drawString(font, truncateGui(font, row[0], columnWidth), xLeft, lineY, theme.text);
            graphics.drawString(font, truncateGui(font, row[1], columnWidth), xRight, lineY, theme.text);
            lineY += font.lineHeight + 1;
        }
    }

    // Grey marks a status slot whose source is missing or has no live data.
    private static int[] aerolineStatusColors(AeroFlightDeckReadout deckReadout, DisplayTheme theme) {
        // Order must match the strip labels ATT, NAV, DOCK, HELM, RNG, LIFT. NAV counts only with
        // a target; RNG uses the range colour only under a target lock; LIFT prefers live
        // contraption force data, then the lift emitter.
        return new int[] {
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : POWER_OFF,
                deckReadout.navigation != null && deckReadout.navigation.hasTarget()
                        ? deckReadout.navigation.state().color : POWER_OFF,
                deckReadout.docking != null ? deckReadout.docking.state().color : POWER_OFF,
                deckReadout.steering != null ? deckReadout.steering.state().color : POWER_OFF,
                aeroHasTargetLock(deckReadout) ? aeroRangeColor(deckReadout, theme) : POWER_OFF,
                deckReadout.contraption != null && deckReadout.contraption.hasLiveForceData()
                        ? deckReadout.contraption.state().color
                        : (deckReadout.liftEmitter != null ? deckReadout.liftEmitter.state().color : POWER_OFF)
        };
    }

    /**
     * Full director window on a texture: corner brackets, pitch/mode/bank strap, horizon band, and
     * target, velocity and altitude scopes along the bottom.
     */
    private static void drawAerolineDirectorWindowTexture(NativeImage image, int x, int y, int width, int height,
                                                          AerolineDirectorReadout readout,
                                                          AerolineAnimatedFrame animatedFrame, DisplayTheme theme,
                                                          long gameTime) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        // For width 200 and height 160: cut = 18 (width/10 capped), strapHeight 20, bottomHeight
        // 40, horizonHeight 160-20-40-10 = 90.
        int cut = Math.max(10, Math.min(18, width / 10));
        int strapHeight = Math.max(14, height / 8);
        int bottomHeight = Math.max(22, height / 4);
        int horizonHeight = Math.max(26, height - strapHeight - bottomHeight - 10);
        int centerBottomX = x + width / 2;

        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.84f));
        // These eight segments draw only the four corner brackets, each cut px long, leaving the
        // frame edges open between them.
        TextureGraphRenderer.drawLine(image, x, y + cut, x, y, theme.border);
        TextureGraphRenderer.drawLine(image, x, y, x + cut, y, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - cut, y, x + width - 1, y, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - 1, y, x + width - 1, y + cut, theme.border);
        TextureGraphRenderer.drawLine(image, x, y + height - cut, x, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x, y + height - 1, x + cut, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - cut, y + height - 1, x + width - 1, y + height - 1, theme.border);
        TextureGraphRenderer.drawLine(image, x + width - 1, y + height - cut, x + width - 1, y + height - 1, theme.border);

        int strapY = y + strapHeight;
        int horizonY = strapY + 4;
        int bottomY = y + height - bottomHeight - 4;
        BitmapFont.drawString(image, "P " + aeroPitchValue(deckReadout), x + 4, y + 3, theme.text, 1);
        // The mode label is cut to width/6 characters with a floor of 10, so it fits between the
        // pitch and bank readings.
        BitmapFont.drawCentered(image, truncate(readout.modeLabel(), Math.max(10, width / 6)), x, y + 3, width,
                readout.state().color, 1);
        BitmapFont.drawRight(image, "B " + aeroBankValue(deckReadout), x + width - 4, y + 3, theme.text, 1);
        int tickY = strapY - 2;
        int tickHalfWidth = Math.max(14, width / 2 - 18);
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerBottomX + Math.round(tickHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 4 : 2;
            TextureGraphRenderer.fillRect(image, tickX, tickY - tickHeight, 1, tickHeight + 1, theme.border);
        }
        int referenceX = centerBottomX + Math.round(tickHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        TextureGraphRenderer.fillRect(image, referenceX - 1, y + 2, 3, Math.max(4, strapHeight - 3),
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim);

        // The band is cleared before drawAerolineHorizonTexture draws into it, so the previous
        // frame's horizon does not show through.
        TextureGraphRenderer.fillRect(image, x + 2, horizonY, width - 4, horizonHeight, darken(theme.graphBg, 0.80f));
        drawAerolineHorizonTexture(image, x + 2, horizonY, width - 4, horizonHeight, animatedFrame, deckReadout, readout, theme);

        // For width 200: compactWidth 48, centerWidth 200-96-8 = 96; the target scope sits at x+2,
        // velocity at x+54 to x+150, and altitude at x+150.
        int compactWidth = Math.max(38, (width - 8) / 4);
        int centerWidth = Math.max(42, width - compactWidth * 2 - 8);
        drawAerolineTargetScopeTexture(image, x + 2, bottomY, compactWidth, bottomHeight, deckReadout, theme, gameTime);
        drawAerolineVelocityScopeTexture(image, x + 2 + compactWidth + 4, bottomY, centerWidth, bottomHeight, deckReadout, theme);
        drawAerolineAltitudeScopeTexture(image, x + width - compactWidth - 2, bottomY, compactWidth, bottomHeight, deckReadout, theme);
    }

    /**
     * On-screen director window with the same layout but larger minimums (strap 16, bottom 44,
     * scopes 66 and 88) and a 6 px scope gap; the mode label is drawn untruncated.
     */
    private static void drawAerolineDirectorWindowGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                                      AerolineDirectorReadout readout,
                                                      AerolineAnimatedFrame animatedFrame, DisplayTheme theme,
                                                      long gameTime) {
        AeroFlightDeckReadout deckReadout = readout.deck();
        int cut = Math.max(10, Math.min(18, width / 10));
        int strapHeight = Math.max(16, height / 8);
        // The bottom row is at least 44 px so the on-screen scopes have room for several font
        // lines.
        int bottomHeight = Math.max(44, height / 4);
        int horizonHeight = Math.max(30, height - strapHeight - bottomHeight - 10);
        int centerBottomX = x + width / 2;

        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.84f));
        drawLineGui(graphics, x, y + cut, x, y, theme.border);
        drawLineGui(graphics, x, y, x + cut, y, theme.border);
        drawLineGui(graphics, x + width - cut, y, x + width - 1, y, theme.border);
        drawLineGui(graphics, x + width - 1, y, x + width - 1, y + cut, theme.border);
        drawLineGui(graphics, x, y + height - cut, x, y + height - 1, theme.border);
        drawLineGui(graphics, x, y + height - 1, x + cut, y + height - 1, theme.border);
        drawLineGui(graphics, x + width - cut, y + height - 1, x + width - 1, y + height - 1, theme.border);
        drawLineGui(graphics, x + width - 1, y + height - cut, x + width - 1, y + height - 1, theme.border);

        int strapY = y + strapHeight;
        int horizonY = strapY + 4;
        int bottomY = y + height - bottomHeight - 4;
        graphics.drawString(font, "P " + aeroPitchValue(deckReadout), x + 4, y + 3, theme.text);
        graphics.drawCenteredString(font, readout.modeLabel(), x + width / 2, y + 3, readout.state().color);
        String bankValue = "B " + aeroBankValue(deckReadout);
        graphics.drawString(font, bankValue, x + width - 4 - font.width(bankValue), y + 3, theme.text);
        int tickY = strapY - 2;
        int tickHalfWidth = Math.max(14, width / 2 - 18);
        for (int angle = -90; angle <= 90; angle += 10) {
            int tickX = centerBottomX + Math.round(tickHalfWidth * angle / 90.0F);
            int tickHeight = angle % 30 == 0 ? 5 : 3;
            graphics.fill(tickX, tickY - tickHeight, tickX + 1, tickY + 1, theme.border);
        }
        int referenceX = centerBottomX + Math.round(tickHalfWidth * Math.max(-1.0F, Math.min(1.0F, animatedFrame.bank() / 90.0F)));
        graphics.fill(referenceX - 1, y + 2, referenceX + 2, y + strapHeight - 2,
                deckReadout.gimbal != null ? deckReadout.gimbal.state().color : theme.dim);

        graphics.fill(x + 2, horizonY, x + width - 2, horizonY + horizonHeight, darken(theme.graphBg, 0.80f));
        drawAerolineHorizonGui(graphics, font, x + 2, horizonY, width - 4, horizonHeight, animatedFrame, deckReadout,
                readout, theme);

        // For width 300: compactWidth 72, centerWidth 300-144-12 = 144; velocity spans x+80 to
        // x+224 and altitude starts at x+226.
        int compactWidth = Math.max(66, (width - 12) / 4);
        int centerWidth = Math.max(88, width - compactWidth * 2 - 12);
        drawAerolineTargetScopeGui(graphics, font, x + 2, bottomY, compactWidth, bottomHeight, deckReadout, theme,
                gameTime);
        drawAerolineVelocityScopeGui(graphics, font, x + 2 + compactWidth + 6, bottomY, centerWidth, bottomHeight,
                deckReadout, theme);
        drawAerolineAltitudeScopeGui(graphics, font, x + width - compactWidth - 2, bottomY, compactWidth, bottomHeight,
                deckReadout, theme);
    }

    /**
     * Paints the horizon into the region x,y,w,h: a pitch ladder rotated by bank, the guide cross,
     * a fixed aircraft symbol and the range, plan-source and plan-angle texts. Drawing order sets
     * the layering, so the symbol and texts sit over the ladder. Nothing here fills the region
     * first, so earlier pixels stay where no line is drawn.
     */
    private static void drawAerolineHorizonTexture(NativeImage image,
                                                   int x,
                                                   int y,
                                                   int w,
                                                   int h,
                                                   AerolineAnimatedFrame frame,
                                                   AeroFlightDeckReadout readout,
                                                   AerolineDirectorReadout director,
                                                   DisplayTheme theme) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // guide colours the major rungs as a mix of accent and text at weight 0.35; doc mixes
        // accent with a fixed constant colour at 0.20 for the guide cross.
        int guide = mixColor(theme.accent, theme.text, 0.35F);
        int doc = mixColor(theme.accent, SAFE_ORANGE, 0.20F);
        // Bank rotates the ladder: (cosRoll, sinRoll) runs along each rung and (perpX, perpY) =
        // (-sin, cos) steps from rung to rung, which at zero bank points straight down the panel
        // because image y grows downward.
        float roll = (float) Math.toRadians(frame.bank());
        float cosRoll = (float) Math.cos(roll);
        float sinRoll = (float) Math.sin(roll);
        float perpX = -sinRoll;
        float perpY = cosRoll;
        // One degree of pitch takes h/42 pixels, so about 42 degrees fit the panel height; the 0.9
        // floor keeps rungs apart on tiny panels. With h = 84 it is 2 px per degree.
        float pxPerPitch = Math.max(0.9F, h / 42.0F);

        // Without a gimbal feed there is no attitude to show, so a two-line notice replaces the
        // whole instrument and the method returns before any ladder, cross or text is drawn.
        if (readout.gimbal == null) {
            BitmapFont.drawCentered(image, "ATTITUDE OFFLINE", x, cy - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Bind a live gimbal feed to arm the director", x, cy + 6, w, theme.dim, 1);
            return;
        }

        // Seventeen rungs from -40 to +40 in 5-degree steps, each centred at offset times the
        // perpendicular from the panel centre, where offset = (frame pitch - rung pitch) *
        // pxPerPitch. At zero bank, frame pitch 0 and h = 84, the +10 rung gets offset -20 and
        // sits 20 px above centre; with frame pitch +10 it lands on the centre. Rungs that fall
        // outside the panel are not skipped here.
        for (int pitch = -40; pitch <= 40; pitch += 5) {
            float drawnPitch = frame.pitch() - pitch;
            float offset = drawnPitch * pxPerPitch;
            float rowX = cx + perpX * offset;
            float rowY = cy + perpY * offset;
            boolean major = pitch % 10 == 0;
            // Length and colour by rank: the zero rung is 0.74 w in accent, multiples of 10 are
            // 0.46 w in the guide colour, 5-degree rungs 0.26 w in dim; each line reaches half its
            // length either side of its centre along the bank direction.
            float head = pitch == 0 ? w * 0.74F : major ? w * 0.46F : w * 0.26F;
            int color = pitch == 0 ? theme.accent : major ? guide : theme.dim;
            TextureGraphRenderer.drawLine(image,
                    Math.round(rowX - cosRoll * head * 0.5F),
                    Math.round(rowY - sinRoll * head * 0.5F),
                    Math.round(rowX + cosRoll * head * 0.5F),
                    Math.round(rowY + sinRoll * head * 0.5F),
                    color);
        }

        // planNorm moves the guide cross sideways by up to max(8, w/2 - 22) px, and trimNorm,
        // through the minus sign, moves it upward by up to max(6, h/2 - 18) px. Example: w = 100
        // and planNorm 0.5 give 0.5 * 28 = 14 px right of centre. The floors keep the travel
        // visible on small panels.
        int guideTickX = cx + Math.round(frame.planNorm() * Math.max(8, w / 2 - 22));
        int guideTickY = cy - Math.round(frame.trimNorm() * Math.max(6, h / 2 - 18));
        TextureGraphRenderer.drawLine(image, guideTickX - 12, guideTickY, guideTickX + 12, guideTickY, doc);
        TextureGraphRenderer.drawLine(image, guideTickX, guideTickY - 10, guideTickX, guideTickY + 10, doc);

        // Fixed aircraft symbol: two wing bars with a 4 px gap either side of centre, a short
        // vertical stroke and a 3x3 dot, drawn after the ladder so the rungs never cover it.
        TextureGraphRenderer.drawLine(image, cx - 16, cy, cx - 4, cy, theme.text);
        TextureGraphRenderer.drawLine(image, cx + 4, cy, cx + 16, cy, theme.text);
        TextureGraphRenderer.drawLine(image, cx, cy - 5, cx, cy + 5, theme.text);
        TextureGraphRenderer.fillRect(image, cx - 1, cy - 1, 3, 3, theme.text);

        // Texts are cut by character count, max(10, w/6) for the range and max(7, w/12) for the
        // source; the right-aligned angle value is not truncated.
        BitmapFont.drawCentered(image, truncate(director.rangeText(), Math.max(10, w / 6)), x, y + 4, w, aeroRangeColor(readout, theme), 1);
        BitmapFont.drawString(image, truncate(aeroPlanSource(readout), Math.max(7, w / 12)), x + 4, y + h - 18, theme.dim, 1);
        BitmapFont.drawRight(image, aeroPlanAngleValue(readout), x + w - 4, y + h - 18, aeroPlanColor(readout, theme), 1);
    }

    /**
     * GuiGraphics counterpart of drawAerolineHorizonTexture with the same geometry and constants;
     * only the primitives differ: drawLineGui for lines, g.fill with corner coordinates, and Font
     * metrics for placing text.
     */
    private static void drawAerolineHorizonGui(GuiGraphics g,
                                               Font font,
                                               int x,
                                               int y,
                                               int w,
                                               int h,
                                               AerolineAnimatedFrame frame,
                                               AeroFlightDeckReadout readout,
                                               AerolineDirectorReadout director,
                                               DisplayTheme theme) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        int guide = mixColor(theme.accent, theme.text, 0.35F);
        int doc = mixColor(theme.accent, SAFE_ORANGE, 0.20F);
        float roll = (float) Math.toRadians(frame.bank());
        float cosRoll = (float) Math.cos(roll);
        float sinRoll = (float) Math.sin(roll);
        float perpX = -sinRoll;
        float perpY = cosRoll;
        float pxPerPitch = Math.max(0.9F, h / 42.0F);

        // Same offline notice, placed using font.lineHeight instead of fixed pixel offsets.
        if (readout.gimbal == null) {
            g.drawCenteredString(font, "ATTITUDE OFFLINE", cx, cy - font.lineHeight / 2, theme.text);
            g.drawCenteredString(font, "Bind a live gimbal feed to arm the director", cx, cy + font.lineHeight + 2, theme.dim);
            return;
        }

        // Same ladder maths as the texture path; keep both loops in step when changing spacing,
        // lengths or colours.
        for (int pitch = -40; pitch <= 40; pitch += 5) {
            float drawnPitch = frame.pitch() - pitch;
            float offset = drawnPitch * pxPerPitch;
            float rowX = cx + perpX * offset;
            float rowY = cy + perpY * offset;
            boolean major = pitch % 10 == 0;
            float head = pitch == 0 ? w * 0.74F : major ? w * 0.46F : w * 0.26F;
            int color = pitch == 0 ? theme.accent : major ? guide : theme.dim;
            drawLineGui(g,
                    Math.round(rowX - cosRoll * head * 0.5F),
                    Math.round(rowY - sinRoll * head * 0.5F),
                    Math.round(rowX + cosRoll * head * 0.5F),
                    Math.round(rowY + sinRoll * head * 0.5F),
                    color);
        }

        int guideTickX = cx + Math.round(frame.planNorm() * Math.max(8, w / 2 - 22));
        int guideTickY = cy - Math.round(frame.trimNorm() * Math.max(6, h / 2 - 18));
        drawLineGui(g, guideTickX - 12, guideTickY, guideTickX + 12, guideTickY, doc);
        drawLineGui(g, guideTickX, guideTickY - 10, guideTickX, guideTickY + 10, doc);

        drawLineGui(g, cx - 16, cy, cx - 4, cy, theme.text);
        drawLineGui(g, cx + 4, cy, cx + 16, cy, theme.text);
        drawLineGui(g, cx, cy - 5, cx, cy + 5, theme.text);
        // g.fill takes two corners, so (cx-1, cy-1) to (cx+2, cy+2) is the same 3x3 dot that
        // fillRect draws from a corner plus width and height.
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, theme.text);

        // The range text is fitted to w - 20 pixels with truncateGui instead of a character count.
        // Source and angle sit one line height plus 4 px above the bottom, and the angle is
        // right-aligned by measuring its width.
        g.drawCenteredString(font, truncateGui(font, director.rangeText(), w - 20), cx, y + 6, aeroRangeColor(readout, theme));
        g.drawString(font, aeroPlanSource(readout), x + 4, y + h - font.lineHeight - 4, theme.dim);
        String angleText = aeroPlanAngleValue(readout);
        g.drawString(font, angleText, x + w - 4 - font.width(angleText), y + h - font.lineHeight - 4, aeroPlanColor(readout, theme));
    }

    /**
     * Target scope: a darkened, bordered box with a ring, a crosshair and a sweep line that turns
     * once every 80 ticks. It then shows either a lock dot, a centred angle bar and a lock
     * caption, or the SCAN / NO LOCK state.
     */
    private static void drawAerolineTargetScopeTexture(NativeImage image,
                                                       int x,
                                                       int y,
                                                       int w,
                                                       int h,
                                                       AeroFlightDeckReadout readout,
                                                       DisplayTheme theme,
                                                       long tick) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "TARGET", x + 4, y + 3, theme.dim, 1);

        // The ring sits 3 px below the middle to clear the TARGET label. Its radius is half the
        // smaller of w and h - 6, less 5, and never below 10. Example: w = 60, h = 50 give min(60,
        // 44) / 2 - 5 = 17.
        int scopeCx = x + w / 2;
        int scopeCy = y + h / 2 + 3;
        int scopeR = Math.max(10, Math.min(w, h - 6) / 2 - 5);
        drawScopeCircleTexture(image, scopeCx, scopeCy, scopeR, theme.grid);
        TextureGraphRenderer.drawLine(image, scopeCx - scopeR, scopeCy, scopeCx + scopeR, scopeCy, darken(theme.grid, 0.96F));
        TextureGraphRenderer.drawLine(image, scopeCx, scopeCy - scopeR, scopeCx, scopeCy + scopeR, darken(theme.grid, 0.96F));
        // The sweep angle is (tick mod 80)/80 of a full turn. At tick 20 it is π/2, and because y
        // grows downward the line then points straight down, so the sweep turns clockwise on
        // screen.
        double sweep = ((tick % 80L) / 80.0F) * Math.PI * 2.0D;
        TextureGraphRenderer.drawLine(image,
                scopeCx,
                scopeCy,
                scopeCx + (int) Math.round(Math.cos(sweep) * scopeR),
                scopeCy + (int) Math.round(Math.sin(sweep) * scopeR),
                darken(theme.accent, 0.80F));

        // Subtracting 90 degrees puts a plan angle of 0 straight up and 90 to the right. Distance
        // is divided by 64 and clamped to 0.18..1, then scaled by 0.82 so the dot stays inside the
        // ring and off the centre. A target at 32 sits 0.41 radius out, one at 0 or below at about
        // 0.15, one beyond 64 at 0.82.
        if (aeroHasTargetLock(readout)) {
            double angle = Math.toRadians(aeroPlanAngle(readout) - 90.0F);
            float dist = Math.max(0.18F, Math.min(1.0F, aeroTargetDistance(readout) / 64.0F));
            TextureGraphRenderer.fillCircle(image,
                    scopeCx + Math.round((float) Math.cos(angle) * scopeR * dist * 0.82F),
                    scopeCy + Math.round((float) Math.sin(angle) * scopeR * dist * 0.82F),
                    2,
                    aeroPlanColor(readout, theme));
            // The bar below the ring shows the plan angle against a range of 180 in the dot's
            // colour, and the source-plus-angle caption is cut to max(7, w/6) characters.
            drawCenteredBarTexture(image, x + 8, y + h - 18, w - 16, 3, aeroPlanAngle(readout), 180.0F, theme, aeroPlanColor(readout, theme));
            BitmapFont.drawCentered(image, truncate(aeroPlanSource(readout) + " " + aeroPlanAngleValue(readout), Math.max(7, w / 6)), x, y + h - 10, w, aeroPlanColor(readout, theme), 1);
        } else {
            BitmapFont.drawCentered(image, "SCAN", x, scopeCy - 4, w, theme.text, 1);
            BitmapFont.drawCentered(image, "NO LOCK", x, y + h - 10, w, theme.dim, 1);
        }
    }

    /**
     * GUI target scope with slightly different constants from the texture one: ring 4 px lower, h
     * - 8, margin 6 and floor 14, to suit font-sized text. The lock dot is a 5x5 fill instead of a
     * filled circle.
     */
    private static void drawAerolineTargetScopeGui(GuiGraphics g,
                                                   Font font,
                                                   int x,
                                                   int y,
                                                   int w,
                                                   int h,
                                                   AeroFlightDeckReadout readout,
                                                   DisplayTheme theme,
                                                   long tick) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "TARGET", x + 4, y + 3, theme.dim);

        int scopeCx = x + w / 2;
        int scopeCy = y + h / 2 + 4;
        // Example: w = 60 and h = 50 give min(60, 42) / 2 - 6 = 15.
        int scopeR = Math.max(14, Math.min(w, h - 8) / 2 - 6);
        drawScopeCircleGui(g, scopeCx, scopeCy, scopeR, theme.grid);
        drawLineGui(g, scopeCx - scopeR, scopeCy, scopeCx + scopeR, scopeCy, darken(theme.grid, 0.96F));
        drawLineGui(g, scopeCx, scopeCy - scopeR, scopeCx, scopeCy + scopeR, darken(theme.grid, 0.96F));
        double sweep = ((tick % 80L) / 80.0F) * Math.PI * 2.0D;
        drawLineGui(g,
                scopeCx,
                scopeCy,
                scopeCx + (int) Math.round(Math.cos(sweep) * scopeR),
                scopeCy + (int) Math.round(Math.sin(sweep) * scopeR),
                darken(theme.accent, 0.80F));

        if (aeroHasTargetLock(readout)) {
            double angle = Math.toRadians(aeroPlanAngle(readout) - 90.0F);
            float dist = Math.max(0.18F, Math.min(1.0F, aeroTargetDistance(readout) / 64.0F));
            int dotX = scopeCx + Math.round((float) Math.cos(angle) * scopeR * dist * 0.82F);
            int dotY = scopeCy + Math.round((float) Math.sin(angle) * scopeR * dist * 0.82F);
            g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, aeroPlanColor(readout, theme));
            drawCenteredBarGui(g, x + 8, y + h - 21, w - 16, 4, aeroPlanAngle(readout), 180.0F, theme, aeroPlanColor(readout, theme));
            // The lock caption is fitted to w - 8 pixels and sits one line height plus 3 px above
            // the box bottom.
            String lock = truncateGui(font, aeroPlanSource(readout) + " " + aeroPlanAngleValue(readout), w - 8);
            g.drawCenteredString(font, lock, scopeCx, y + h - font.lineHeight - 3, aeroPlanColor(readout, theme));
        } else {
            g.drawCenteredString(font, "SCAN", scopeCx, scopeCy - font.lineHeight / 2, theme.text);
            g.drawCenteredString(font, "NO LOCK", scopeCx, y + h - font.lineHeight - 3, theme.dim);
        }
    }

    /**
     * Motion box with two horizontal centred bars, vertical velocity on top and height rate below.
     * Both use the same scale, so their lengths compare directly.
     */
    private static void drawAerolineVelocityScopeTexture(NativeImage image,
                                                         int x,
                                                         int y,
                                                         int w,
                                                         int h,
                                                         AeroFlightDeckReadout readout,
                                                         DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawCentered(image, "MOTION", x, y + 3, w, theme.dim, 1);

        // Bars span the box less 5 px each side (at least 18 wide) and split the height left after
        // a 20 px allowance; h = 40 gives barH = 10, the top bar at y + 14 and the second at y +
        // 28.
        int barW = Math.max(18, w - 10);
        int barH = Math.max(5, (h - 20) / 2);
        // The texture path rounds the scale to a whole number with a floor of 5, so any scale
        // under 5.5 ends up as 5. The GUI path passes the float unchanged, so the two renderings
        // can scale differently.
        int scale = Math.max(5, Math.round(aeroVelocityScale(readout)));
        int topY = y + 14;
        drawCenteredBarTexture(image, x + 5, topY, barW, barH, aeroVerticalVelocity(readout), scale, theme, aeroVerticalVelocityColor(readout, theme));
        // The label is drawn over the bar 1 px below its top edge, with the value right-aligned at
        // the far end.
        BitmapFont.drawString(image, "V/S", x + 6, topY + 1, theme.text, 1);
        BitmapFont.drawRight(image, aeroVerticalVelocityValue(readout), x + w - 6, topY + 1, aeroVerticalVelocityColor(readout, theme), 1);

        int bottomY = topY + barH + 4;
        drawCenteredBarTexture(image, x + 5, bottomY, barW, barH, aeroHeightRate(readout), scale, theme, aeroHeightRateColor(readout, theme));
        BitmapFont.drawString(image, "H RATE", x + 6, bottomY + 1, theme.text, 1);
        BitmapFont.drawRight(image, aeroHeightRateValue(readout), x + w - 6, bottomY + 1, aeroHeightRateColor(readout, theme), 1);
    }

    /**
     * GUI version with larger minimums (bars at least 32 by 10) and a 16 px title area. Value
     * texts are right-aligned by subtracting their measured font width from x + w - 8.
     */
    private static void drawAerolineVelocityScopeGui(GuiGraphics g,
                                                     Font font,
                                                     int x,
                                                     int y,
                                                     int w,
                                                     int h,
                                                     AeroFlightDeckReadout readout,
                                                     DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawCenteredString(font, "MOTION", x + w / 2, y + 3, theme.dim);

        int barW = Math.max(32, w - 12);
        int barH = Math.max(10, (h - 24) / 2);
        float scale = aeroVelocityScale(readout);
        int topY = y + 16;
        drawCenteredBarGui(g, x + 6, topY, barW, barH, aeroVerticalVelocity(readout), scale, theme, aeroVerticalVelocityColor(readout, theme));
        g.drawString(font, "V/S", x + 8, topY + 2, theme.text);
        String vsText = aeroVerticalVelocityValue(readout);
        g.drawString(font, vsText, x + w - 8 - font.width(vsText), topY + 2, aeroVerticalVelocityColor(readout, theme));

        int bottomY = topY + barH + 5;
        drawCenteredBarGui(g, x + 6, bottomY, barW, barH, aeroHeightRate(readout), scale, theme, aeroHeightRateColor(readout, theme));
        g.drawString(font, "H RATE", x + 8, bottomY + 2, theme.text);
        String hrText = aeroHeightRateValue(readout);
        g.drawString(font, hrText, x + w - 8 - font.width(hrText), bottomY + 2, aeroHeightRateColor(readout, theme));
    }

    /**
     * Altitude gauge: a 120-degree arc from 210 to 330 degrees, centred 6 px above the box bottom.
     * Because y grows downward, 210 is upper-left, 270 straight up and 330 upper-right. The grid
     * arc is the full track, and the coloured arc and dot show the fill; a norm of 0.5 gives 270
     * degrees, pointer straight up.
     */
    private static void drawAerolineAltitudeScopeTexture(NativeImage image,
                                                         int x,
                                                         int y,
                                                         int w,
                                                         int h,
                                                         AeroFlightDeckReadout readout,
                                                         DisplayTheme theme) {
        TextureGraphRenderer.fillRect(image, x, y, w, h, darken(theme.graphBg, 0.90F));
        TextureGraphRenderer.drawBorder(image, x, y, w, h, 1, theme.border);
        BitmapFont.drawString(image, "ALT/RANGE", x + 4, y + 3, theme.dim, 1);

        int cx = x + w / 2;
        int baseY = y + h - 6;
        // The radius is limited by half the width less 5 and by the height less 16, so the arc top
        // at baseY - radius clears the title; its minimum is 8.
        int radius = Math.max(8, Math.min(w / 2 - 5, h - 16));
        drawScopeArcTexture(image, cx, baseY, radius, 210.0F, 330.0F, theme.grid);
        // The norm is not clamped here. A value above 1 extends the fill and pointer past 330, and
        // a negative one runs back from 210 because the arc helper orders its two angles.
        drawScopeArcTexture(image, cx, baseY, radius, 210.0F, 210.0F + 120.0F * aeroAltitudeNorm(readout), aeroAltitudeColor(readout, theme));
        double pointerAngle = Math.toRadians(210.0F + 120.0F * aeroAltitudeNorm(readout));
        TextureGraphRenderer.fillCircle(image,
                cx + (int) Math.round(Math.cos(pointerAngle) * radius),
                baseY + (int) Math.round(Math.sin(pointerAngle) * radius),
                2,
                aeroAltitudeColor(readout, theme));
        // The altitude text sits inside the arc and the range label and value sit along the
        // bottom, both cut by character count.
        BitmapFont.drawCentered(image, truncate(aeroAltitudeValue(readout), Math.max(6, w / 6)), x, y + h / 2 - 4, w, aeroAltitudeColor(readout, theme), 1);
        BitmapFont.drawCentered(image, truncate(aeroRangeLabel(readout) + " " + aeroRangeValue(readout), Math.max(8, w / 6)), x, y + h - 11, w, aeroRangeColor(readout, theme), 1);
    }

    /**
     * GUI altitude gauge with radius floor 12, margins 6 and 18, and centre 8 px above the bottom.
     * The altitude text is not truncated here, while the range line is fitted to w - 8 pixels.
     */
    private static void drawAerolineAltitudeScopeGui(GuiGraphics g,
                                                     Font font,
                                                     int x,
                                                     int y,
                                                     int w,
                                                     int h,
                                                     AeroFlightDeckReadout readout,
                                                     DisplayTheme theme) {
        g.fill(x, y, x + w, y + h, darken(theme.graphBg, 0.90F));
        borderGui(g, x, y, w, h, theme.border);
        g.drawString(font, "ALT/RANGE", x + 4, y + 3, theme.dim);

        int cx = x + w / 2;
        int baseY = y + h - 8;
        int radius = Math.max(12, Math.min(w / 2 - 6, h - 18));
        drawScopeArcGui(g, cx, baseY, radius, 210.0F, 330.0F, theme.grid);
        drawScopeArcGui(g, cx, baseY, radius, 210.0F, 210.0F + 120.0F * aeroAltitudeNorm(readout), aeroAltitudeColor(readout, theme));
        double pointerAngle = Math.toRadians(210.0F + 120.0F * aeroAltitudeNorm(readout));
        int dotX = cx + (int) Math.round(Math.cos(pointerAngle) * radius);
        int dotY = baseY + (int) Math.round(Math.sin(pointerAngle) * radius);
        g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, aeroAltitudeColor(readout, theme));
        String altText = aeroAltitudeValue(readout);
        g.drawCenteredString(font, altText, cx, y + h / 2 - font.lineHeight / 2, aeroAltitudeColor(readout, theme));
        String rangeText = truncateGui(font, aeroRangeLabel(readout) + " " + aeroRangeValue(readout), w - 8);
        g.drawCenteredString(font, rangeText, cx, y + h - font.lineHeight - 3, aeroRangeColor(readout, theme));
    }

    /**
     * Full ring through the arc helper: 0 to 360 in 6-degree steps gives 61 points and 60 chords,
     * with the last point landing back on the first.
     */
    private static void drawScopeCircleTexture(NativeImage image, int cx, int cy, int radius, int color) {
        drawScopeArcTexture(image, cx, cy, radius, 0.0F, 360.0F, color);
    }

    private static void drawScopeCircleGui(GuiGraphics g, int cx, int cy, int radius, int color) {
        drawScopeArcGui(g, cx, cy, radius, 0.0F, 360.0F, color);
    }

    /**
     * Builds an arc as a polyline: it samples a point every 6 degrees from the smaller angle to
     * the larger and joins each point to the one before. Integer.MIN_VALUE marks that no earlier
     * point exists yet, so the first sample only seeds it. Angles follow image coordinates, so
     * rising degrees turn clockwise on screen.
     */
    private static void drawScopeArcTexture(NativeImage image, int cx, int cy, int radius, float startDeg, float endDeg, int color) {
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        float a = Math.min(startDeg, endDeg);
        float b = Math.max(startDeg, endDeg);
        // Sampling stops at the last step not beyond b + 0.1, so an end angle off the 6-degree
        // grid is cut short: 210 to 250 ends at 246. The 0.1 margin still reaches a step the end
        // angle misses by float rounding, such as 305.99998 reaching 306. A zero span gives one
        // point and draws nothing.
        for (float deg = a; deg <= b + 0.1F; deg += 6.0F) {
            double rad = Math.toRadians(deg);
            int x = cx + (int) Math.round(Math.cos(rad) * radius);
            int y = cy + (int) Math.round(Math.sin(rad) * radius);
            if (lastX != Integer.MIN_VALUE) {
                TextureGraphRenderer.drawLine(image, lastX, lastY, x, y, color);
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Same chord sampling as drawScopeArcTexture but emitting drawLineGui segments; both must keep
     * the same step so GUI and texture arcs match.
     */
    private static void drawScopeArcGui(GuiGraphics g, int cx, int cy, int radius, float startDeg, float endDeg, int color) {
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        float a = Math.min(startDeg, endDeg);
        float b = Math.max(startDeg, endDeg);
        for (float deg = a; deg <= b + 0.1F; deg += 6.0F) {
            double rad = Math.toRadians(deg);
            int x = cx + (int) Math.round(Math.cos(rad) * radius);
            int y = cy + (int) Math.round(Math.sin(rad) * radius);
            if (lastX != Integer.MIN_VALUE) {
                drawLineGui(g, lastX, lastY, x, y, color);
            }
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Texture form of the force solver: two stacked centered bars on the left and three metric
     * cards on the right.
     */
    private static void drawContraptionSolverTexture(NativeImage image, int x, int y, int w, int h,
                                                     ContraptionInfoReadout readout, DisplayTheme theme) {
        // The section helper returns the y below the title; the extra 1 leaves a spacer row.
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "FORCE SOLVER") + 1;
        int contentX = x + 4;
        // Content height is what remains under the title minus 4 px bottom padding; the floor of
        // 24 takes priority over the panel's actual height.
        int contentH = h - (contentY - y) - 4;
        int contentW = w - 8;
        contentH = Math.max(24, contentH);
        // Bars take 58% of the width, at least 58 px; with w 200, contentW is 192, barsW is 111
        // and cardsW is 192 - 111 - 6 = 75.
        int barsW = Math.max(58, (int) (contentW * 0.58F));
        int cardsW = contentW - barsW - 6;
        // The two bars split the height after one 6 px gap, so contentH 60 gives bars 27 px tall.
        int barHeight = Math.max(9, (contentH - 6) / 2);

        // The signed margin is drawn against verticalScale, and its sign picks one of two colors,
        // used again for the value text.
        drawCenteredBarTexture(image, contentX, contentY, barsW, barHeight, readout.verticalMargin(),
                readout.verticalScale(), theme, readout.verticalMargin() >= 0.0F ? SAFE_ORANGE : DANGER_RED);
        // Labels are drawn after the bar so their pixels land on top of it in the image.
        BitmapFont.drawString(image, "VERT MARGIN", contentX + 4, contentY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, formatSignedForce(readout.verticalMargin()),
                contentX + barsW - 4, contentY + 2,
                readout.verticalMargin() >= 0.0F ? SAFE_ORANGE : DANGER_RED, 1);
        // This line sits 9 px above the bar's bottom edge, inside the bar under the label row.
        BitmapFont.drawCentered(image, "SUPPORT " + formatForce(readout.upwardForce()) + " / WEIGHT "
                        + formatForce(readout.gravity()),
                contentX, contentY + barHeight - 9, barsW, theme.text, 1);

        // The second bar starts below the first after the same 6 px gap that barHeight reserved.
        int forceY = contentY + barHeight + 6;
        drawCenteredBarTexture(image, contentX, forceY, barsW, barHeight, readout.thrustMargin(),
                readout.forwardScale(), theme, readout.thrustMargin() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER);
        BitmapFont.drawString(image, "FWD MARGIN", contentX + 4, forceY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, formatSignedForce(readout.thrustMargin()),
                contentX + barsW - 4, forceY + 2,
                readout.thrustMargin() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER, 1);
        BitmapFont.drawCentered(image, "THRUST " + formatForce(readout.thrust()) + " / BRAKE "
                        + formatForce(readout.reverseForce()),
                contentX, forceY + barHeight - 9, barsW, theme.text, 1);

        int cardX = contentX + barsW + 6;
        // Three cards share the height after two 6 px gaps; contentH 60 gives cards (60 - 12) / 3
        // = 16 px tall.
        int cardH = Math.max(12, (contentH - 12) / 3);
        drawMetricCardTexture(image, cardX, contentY, cardsW, cardH, "MASS", formatMass(readout.totalMass()), theme, theme.text);
        // The axis card's color comes from the readout itself rather than from a fixed theme slot.
        drawMetricCardTexture(image, cardX, contentY + cardH + 6, cardsW, cardH, "AXIS", readout.forwardAxisTag(),
                theme, readout.forwardAxisColor(theme));
        drawMetricCardTexture(image, cardX, contentY + (cardH + 6) * 2, cardsW, cardH, "STATE", readout.state().shortLabel,
                theme, readout.state().color);
    }

    /**
     * GUI form of the force solver with the same layout but larger floors (34, 88, 16) and 8 px
     * gaps; right-aligned values are placed using the font's measured width.
     */
    private static void drawContraptionSolverGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                 ContraptionInfoReadout readout, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "FORCE SOLVER") + 1;
        int contentX = x + 4;
        int contentH = h - (contentY - y) - 4;
        int contentW = w - 8;
        contentH = Math.max(34, contentH);
        int barsW = Math.max(88, (int) (contentW * 0.58F));
        int cardsW = contentW - barsW - 8;
        int barHeight = Math.max(16, (contentH - 8) / 2);

        drawCenteredBarGui(graphics, contentX, contentY, barsW, barHeight, readout.verticalMargin(),
                readout.verticalScale(), theme, readout.verticalMargin() >= 0.0F ? SAFE_ORANGE : DANGER_RED);
        graphics.drawString(font, "VERT MARGIN", contentX + 4, contentY + 3, theme.dim);
        String verticalMargin = formatSignedForce(readout.verticalMargin());
        // Right alignment: x is the bar's right edge minus 4 px padding minus the text width.
        graphics.drawString(font, verticalMargin, contentX + barsW - 4 - font.width(verticalMargin), contentY + 3,
                readout.verticalMargin() >= 0.0F ? SAFE_ORANGE : DANGER_RED);
        // The summary is truncated to the bar width minus 8 px and centered on the bar's midpoint,
        // 10 px above its bottom.
        graphics.drawCenteredString(font, truncateGui(font, "SUPPORT " + formatForce(readout.upwardForce()) + " / WEIGHT "
                        + formatForce(readout.gravity()), barsW - 8),
                contentX + barsW / 2, contentY + barHeight - 9 - 1, theme.text);

        int forceY = contentY + barHeight + 8;
        drawCenteredBarGui(graphics, contentX, forceY, barsW, barHeight, readout.thrustMargin(),
                readout.forwardScale(), theme, readout.thrustMargin() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER);
        graphics.drawString(font, "FWD MARGIN", contentX + 4, forceY + 3, theme.dim);
        String forwardMargin = formatSignedForce(readout.thrustMargin());
        graphics.drawString(font, forwardMargin, contentX + barsW - 4 - font.width(forwardMargin), forceY + 3,
                readout.thrustMargin() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER);
        graphics.drawCenteredString(font, truncateGui(font, "THRUST " + formatForce(readout.thrust()) + " / BRAKE "
                        + formatForce(readout.reverseForce()), barsW - 8),
                contentX + barsW / 2, forceY + barHeight - 9 - 1, theme.text);

        int cardX = contentX + barsW + 8;
        // Card height subtracts the two 8 px gaps before splitting three ways.
        int cardH = Math.max(18, (contentH - 16) / 3);
        drawMetricCardGui(graphics, font, cardX, contentY, cardsW, cardH, "MASS", formatMass(readout.totalMass()), theme, theme.text);
        drawMetricCardGui(graphics, font, cardX, contentY + cardH + 8, cardsW, cardH, "AXIS", readout.forwardAxisTag(),
                theme, readout.forwardAxisColor(theme));
        drawMetricCardGui(graphics, font, cardX, contentY + (cardH + 8) * 2, cardsW, cardH, "STATE", readout.state().shortLabel,
                theme, readout.state().color);
    }

    /**
     * Texture form of the trim station: a strip with pitch and bank text over a bank scale, an
     * attitude ladder, and a plan-angle strip with a centered bar, stacked top to bottom.
     */
    private static void drawAeroOrientationTexture(NativeImage image, int x, int y, int w, int h,
                                                   AeroFlightDeckReadout r, DisplayTheme theme) {
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "TRIM STATION") + 1;
        int contentX = x + 4;
        int contentW = w - 8;
        int contentH = y + h - contentY - 4;
        contentH = Math.max(22, contentH);
        // The top strip takes a fifth and the plan strip a quarter; the ladder gets the rest less
        // two 4 px gaps, so contentH 100 gives 20, 25 and 47.
        int readoutH = Math.max(9, contentH / 5);
        int planH = Math.max(10, contentH / 4);
        int ladderY = contentY + readoutH + 4;
        int ladderH = Math.max(10, contentH - readoutH - planH - 8);
        int planY = ladderY + ladderH + 4;

        // Without a gimbal, pitch and bank default to zero so the shared geometry still computes,
        // though no rungs are drawn.
        float pitch = r.gimbal != null ? r.gimbal.flightDeckPitch() : 0.0F;
        float bank = r.gimbal != null ? r.gimbal.flightDeckBank() : 0.0F;
        float bankRad = (float) Math.toRadians(bank);
        float cos = (float) Math.cos(bankRad);
        float sin = (float) Math.sin(bankRad);
        // (perpX, perpY) is the bank direction (cos, sin) turned 90 degrees; pitch offsets move
        // rungs along it, keeping each rung parallel to the banked horizon.
        float perpX = -sin;
        float perpY = cos;
        // The ladder spans about 42 degrees of pitch, with a floor of 0.65 px per degree; ladderH
        // 47 gives about 1.12.
        float pxPerDegreeRaw = Math.max(0.65F, ladderH / 42.0F);
        int bankColor = r.gimbal != null ? r.gimbal.state().color : theme.dim;
        int planColor = aeroPlanColor(r, theme);
        int centerX = contentX + contentW / 2;
        int centerY = ladderY + ladderH / 2;

        TextureGraphRenderer.fillRect(image, contentX, contentY, contentW, readoutH, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, contentX, contentY, contentW, readoutH, 1, theme.border);
        BitmapFont.drawString(image, "P " + aeroPitchValue(r), contentX + 3, contentY + 2, theme.text, 1);
        BitmapFont.drawRight(image, "B " + aeroBankValue(r), contentX + contentW - 3, contentY + 2, theme.text, 1);
        int bankTrackY = contentY + readoutH - 3;
        int bankTrackHalf = Math.max(8, contentW / 2 - 12);
        // Ticks every 5 degrees from -90 to 90 map linearly onto plus or minus bankTrackHalf;
        // Java's remainder keeps negatives on the same pattern, so -30 also gets the tallest tick.
        for (int tick = -90; tick <= 90; tick += 5) {
            int tickX = centerX + Math.round(bankTrackHalf * tick / 90.0F);
            int height = tick % 30 == 0 ? 4 : (tick % 10 == 0 ? 3 : 2);
            TextureGraphRenderer.drawLine(image, tickX, bankTrackY - height, tickX, bankTrackY, theme.border);
        }
        // Bank is clamped to plus or minus 90 before mapping, so bank 135 pins the marker at the
        // right end of the scale.
        int bankMarkerX = centerX + Math.round(bankTrackHalf * Math.max(-1.0F, Math.min(1.0F, bank / 90.0F)));
        TextureGraphRenderer.fillRect(image, bankMarkerX - 1, contentY + 2, 3, Math.max(3, readoutH - 5), bankColor);

        TextureGraphRenderer.fillRect(image, contentX, ladderY, contentW, ladderH, darken(theme.graphBg, 0.86F));
        TextureGraphRenderer.drawBorder(image, contentX, ladderY, contentW, ladderH, 1, theme.border);
        if (r.gimbal == null) {
            BitmapFont.drawCentered(image, "NO GIMBAL", contentX, centerY - 8, contentW, theme.text, 1);
            BitmapFont.drawCentered(image, "Attitude offline", contentX, centerY + 4, contentW, theme.dim, 1);
        } else {
            int step = 5;
            int minPitch = -40;
            int maxPitch = 40;
            // A rung at deg sits (pitch - deg) degrees from center; with pitch 10, bank 0 and 1 px
            // per degree, the zero rung lands 10 px below center because screen y grows downward.
            for (int deg = minPitch; deg <= maxPitch; deg += step) {
                float offset = (pitch - deg) * pxPerDegreeRaw;
                float px = centerX + perpX * offset;
                float py = centerY + perpY * offset;
                int length = deg % 10 == 0 ? 1 : 0;
                // The zero rung is longest at 72% of the width, multiples of ten 44%, the rest
                // 26%, each with its own color.
                float majorLen = deg == 0 ? contentW * 0.72F : (length != 0 ? contentW * 0.44F : contentW * 0.26F);
                // Endpoints lie half the rung length either side of the rung's center along the
                // bank direction.
                int start0x = Math.round(px - cos * majorLen * 0.5F);
                int start0y = Math.round(py - sin * majorLen * 0.5F);
                int end0x = Math.round(px + cos * majorLen * 0.5F);
                int end0y = Math.round(py + sin * majorLen * 0.5F);
                TextureGraphRenderer.drawLine(image, start0x, start0y, end0x, end0y,
                        deg == 0 ? theme.accent : (length != 0 ? theme.text : theme.dim));
            }
            // The trim cue is scaled by half the ladder less 4 px and subtracted from y, so a
            // positive cue of 1 moves the marker up by that amount.
            int trimOffset = Math.round(aeroTrimCue(r) * Math.max(2, ladderH / 2 - 4));
            int cueY = centerY - trimOffset;
            int verticalMarkerColor = aeroVerticalColor(r, theme);
            TextureGraphRenderer.drawLine(image, centerX - 8, cueY, centerX + 8, cueY, verticalMarkerColor);
            // Plan angle is clamped to plus or minus 90 and scaled to half the width less 8 px; 45
            // degrees with contentW 100 gives 0.5 * 42 = 21 px right.
            int planOffsetX = Math.round(Math.max(-1.0F, Math.min(1.0F, aeroPlanAngle(r) / 90.0F)) * Math.max(4, contentW / 2 - 8));
            int cueX = centerX + planOffsetX;
            TextureGraphRenderer.drawLine(image, cueX, centerY + 2, cueX, ladderY + ladderH - 3, planColor);
            // The fixed center symbol is drawn after the rungs and cues so it stays on top.
            TextureGraphRenderer.drawLine(image, centerX - 8, centerY, centerX - 2, centerY, theme.text);
            TextureGraphRenderer.drawLine(image, centerX + 2, centerY, centerX + 8, centerY, theme.text);
            TextureGraphRenderer.drawLine(image, centerX, centerY - 1, centerX, centerY + 2, theme.text);
            TextureGraphRenderer.fillRect(image, centerX - 1, centerY - 1, 3, 3, theme.text);
        }

        TextureGraphRenderer.fillRect(image, contentX, planY, contentW, planH, darken(theme.graphBg, 0.88F));
        TextureGraphRenderer.drawBorder(image, contentX, planY, contentW, planH, 1, theme.border);
        BitmapFont.drawString(image, aeroPlanSource(r), contentX + 3, planY + 2, theme.dim, 1);
        BitmapFont.drawRight(image, aeroPlanAngleValue(r), contentX + contentW - 3, planY + 2, planColor, 1);
        // The bar starts 9 px below the strip top, under its text row, fills the rest with a floor
        // of 2 px, and spans 180 degrees at full scale.
        int trimBarY = planY + 9;
        drawCenteredBarTexture(image, contentX + 3, trimBarY, contentW - 6,
                Math.max(2, planY + planH - trimBarY - 2), aeroPlanAngle(r), 180.0F, theme, planColor);
    }

    /**
     * GUI form of the trim station with larger floors and 6 px gaps; rungs are tilted, so they go
     * through drawLineGui rather than the axis-aligned fill.
     */
    private static void drawAeroOrientationGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                               AeroFlightDeckReadout r, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "TRIM STATION") + 1;
        int contentX = x + 4;
        int contentW = w - 8;
        int contentH = y + h - contentY - 4;
        contentH = Math.max(28, contentH);
        int readoutH = Math.max(14, contentH / 5);
        int planH = Math.max(14, contentH / 4);
        int ladderY = contentY + readoutH + 6;
        // Ladder height is taken from the panel bottom minus the plan strip, a 6 px gap and 4 px
        // padding, so the contentH floor does not feed into it.
        int ladderH = Math.max(14, y + h - ladderY - planH - 6 - 4);
        int planY = ladderY + ladderH + 6;

        float pitch = r.gimbal != null ? r.gimbal.flightDeckPitch() : 0.0F;
        float bank = r.gimbal != null ? r.gimbal.flightDeckBank() : 0.0F;
        float bankRad = (float) Math.toRadians(bank);
        float cos = (float) Math.cos(bankRad);
        float sin = (float) Math.sin(bankRad);
        float perpX = -sin;
        float perpY = cos;
        float pxPerDegreeRaw = Math.max(0.85F, ladderH / 42.0F);
        int bankColor = r.gimbal != null ? r.gimbal.state().color : theme.dim;
        int planColor = aeroPlanColor(r, theme);
        int centerX = contentX + contentW / 2;
        int centerY = ladderY + ladderH / 2;

        graphics.fill(contentX, contentY, contentX + contentW, contentY + readoutH, darken(theme.graphBg, 0.88F));
        borderGui(graphics, contentX, contentY, contentW, readoutH, theme.border);
        graphics.drawString(font, "P " + aeroPitchValue(r), contentX + 3, contentY + 2, theme.text);
        String bankText = "B " + aeroBankValue(r);
        graphics.drawString(font, bankText, contentX + contentW - 3 - font.width(bankText), contentY + 2,
                theme.text);
        int bankTrackY = contentY + readoutH - 3;
        int bankTrackHalf = Math.max(10, contentW / 2 - 14);
        for (int tick = -90; tick <= 90; tick += 5) {
            int tickX = centerX + Math.round(bankTrackHalf * tick / 90.0F);
            int height = tick % 30 == 0 ? 5 : (tick % 10 == 0 ? 4 : 2);
            // fill excludes its right and bottom edges, so each tick is 1 px wide and the +1
            // includes the track row itself.
            graphics.fill(tickX, bankTrackY - height, tickX + 1, bankTrackY + 1, theme.border);
        }
        int bankMarkerX = centerX + Math.round(bankTrackHalf * Math.max(-1.0F, Math.min(1.0F, bank / 90.0F)));
        graphics.fill(bankMarkerX - 1, contentY + 2, bankMarkerX + 2, contentY + readoutH - 2, bankColor);

        graphics.fill(contentX, ladderY, contentX + contentW, ladderY + ladderH, darken(theme.graphBg, 0.86F));
        borderGui(graphics, contentX, ladderY, contentW, ladderH, theme.border);
        if (r.gimbal == null) {
            graphics.drawCenteredString(font, "NO GIMBAL", contentX + contentW / 2, centerY - 9, theme.text);
            graphics.drawCenteredString(font, "Attitude offline", contentX + contentW / 2, centerY + 4, theme.dim);
        } else {
            int step = 5;
            int minPitch = -40;
            int maxPitch = 40;
            for (int deg = minPitch; deg <= maxPitch; deg += step) {
                float offset = (pitch - deg) * pxPerDegreeRaw;
                float px = centerX + perpX * offset;
                float py = centerY + perpY * offset;
                int length = deg % 10 == 0 ? 1 : 0;
                float majorLen = deg == 0 ? contentW * 0.72F : (length != 0 ? contentW * 0.44F : contentW * 0.26F);
                int start0x = Math.round(px - cos * majorLen * 0.5F);
                int start0y = Math.round(py - sin * majorLen * 0.5F);
                int end0x = Math.round(px + cos * majorLen * 0.5F);
                int end0y = Math.round(py + sin * majorLen * 0.5F);
                drawLineGui(graphics, start0x, start0y, end0x, end0y,
                        deg == 0 ? theme.accent : (length != 0 ? theme.text : theme.dim));
            }
            // Same cue mapping as the texture form, with a 6 px margin and a floor of 3.
            int trimOffset = Math.round(aeroTrimCue(r) * Math.max(3, ladderH / 2 - 6));
            int cueY = centerY - trimOffset;
            int verticalMarkerColor = aeroVerticalColor(r, theme);
            drawLineGui(graphics, centerX - 10, cueY, centerX + 10, cueY, verticalMarkerColor);
            int planOffsetX = Math.round(Math.max(-1.0F, Math.min(1.0F, aeroPlanAngle(r) / 90.0F)) * Math.max(5, contentW / 2 - 10));
            int cueX = centerX + planOffsetX;
            drawLineGui(graphics, cueX, centerY + 2, cueX, ladderY + ladderH - 4, planColor);
            drawLineGui(graphics, centerX - 10, centerY, centerX - 3, centerY, theme.text);
            drawLineGui(graphics, centerX + 3, centerY, centerX + 10, centerY, theme.text);
            drawLineGui(graphics, centerX, centerY - 2, centerX, centerY + 2, theme.text);
            graphics.fill(centerX - 1, centerY - 1, centerX + 2, centerY + 2, theme.text);
        }

        graphics.fill(contentX, planY, contentX + contentW, planY + planH, darken(theme.graphBg, 0.88F));
        borderGui(graphics, contentX, planY, contentW, planH, theme.border);
        graphics.drawString(font, aeroPlanSource(r), contentX + 3, planY + 2, theme.dim);
        String planValue = aeroPlanAngleValue(r);
        graphics.drawString(font, planValue, contentX + contentW - 3 - font.width(planValue), planY + 2, planColor);
        // One extra pixel below the texture offset clears the taller font row.
        int trimBarY = planY + 9 + 1;
        drawCenteredBarGui(graphics, contentX + 3, trimBarY, contentW - 6,
                Math.max(4, planY + planH - trimBarY - 2), aeroPlanAngle(r), 180.0F, theme, planColor);
    }

    /**
     * One decimal with a degree sign; String.format follows the default locale, so the decimal
     * separator can be a comma.
     */
    private static String formatAngle(float value) {
        return String.format("%.1f°", value);
    }

    private static String formatForce(float value) {
        return formatCompact(value);
    }

    /**
     * Zero gets no sign, and so does -0.0F, since it does not compare below zero; the magnitude
     * goes through the same compact formatter.
     */
    private static String formatSignedForce(float value) {
        String prefix = value > 0.0F ? "+" : (value < 0.0F ? "-" : "");
        return prefix + formatCompact(Math.abs(value));
    }

    private static String formatMass(float value) {
        return formatCompact(value);
    }

    /**
     * Math.round rounds half up, so 12.5 prints 13 and -12.5 prints -12.
     */
    private static String formatPower(float value) {
        return Integer.toString(Math.round(value));
    }

    private static String formatPercent(float value) {
        return String.format("%.1f%%", value);
    }

    private static String formatCoordinate(float value) {
        return Integer.toString(Math.round(value));
    }

    private static String boolText(boolean value, String yes, String no) {
        return value ? yes : no;
    }

    /**
     * Bounds are inclusive: 5.0 takes the first color, 5.01 the second, above 35 the third; NaN
     * fails both tests and takes the third.
     */
    private static int pressureColor(float pressure) {
        if (pressure <= 5.0F) {
            return DANGER_RED;
        }
        if (pressure <= 35.0F) {
            return ALERT_AMBER;
        }
        return SAFE_ORANGE;
    }

    /**
     * At least 12 takes the first color, any positive value the second; zero, negatives and NaN
     * fall to the neutral constant that themeNeutral also returns.
     */
    private static int powerColor(float power) {
        if (power >= 12.0F) {
            return POWER_ON;
        }
        if (power > 0.0F) {
            return ALERT_AMBER;
        }
        return POWER_OFF;
    }

    private static int themeNeutral() {
        return -11184811;
    }

    // Linear blend of two packed colors, channel by channel, with t clamped to [0, 1].
    private static int mixColor(int a, int b, float t) {
        float clamped = Math.max(0.0F, Math.min(1.0F, t));
        // The top byte uses an unsigned shift; the others are masked, so sign extension cannot
        // leak into any channel.
        int ar = (a >>> 24) & 0xFF;
        int ag = (a >> 16) & 0xFF;
        int ab = (a >> 8) & 0xFF;
        int aa = a & 0xFF;
        int br = (b >>> 24) & 0xFF;
        int bg = (b >> 16) & 0xFF;
        int bb = (b >> 8) & 0xFF;
        int ba = b & 0xFF;
        // Each byte is interpolated on its own and truncated; at t 0.25, bytes 200 and 100 give
        // 150 + 25 = 175.
        int or = (int) (ar * (1.0F - clamped) + br * clamped);
        int og = (int) (ag * (1.0F - clamped) + bg * clamped);
        int ob = (int) (ab * (1.0F - clamped) + bb * clamped);
        int oa = (int) (aa * (1.0F - clamped) + ba * clamped);
        // Channels are repacked into the same byte positions they were read from.
        return (or << 24) | (og << 16) | (ob << 8) | oa;
    }

    /**
     * Snapshot of a diesel engine with its local tank and any linked reserve. reserveLinks is a
     * float count, and zero or less means no reserve is linked.
     */
    private record DieselEngineReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float fuelAmount,
            float fuelCapacity,
            float fuelPercent,
            float reserveAmount,
            float reserveCapacity,
            float reservePercent,
            float reserveLinks,
            boolean reserveMismatch,
            String reserveFuelLabel,
            float generatedSpeed,
            float generatedStress,
            float burnRate,
            float remainingTicks,
            float engineCount,
            boolean running,
            boolean enabled,
            boolean validFuel,
            boolean redstoneDisabled,
            StateInfo state) {

        /**
         * A capacity of zero or less means the capacity is unknown, so only the amount in mB is
         * shown.
         */
        private String fuelLabel() {
            if (fuelCapacity > 0.0F) {
                return formatCompact(fuelAmount) + " / " + formatCompact(fuelCapacity) + " mB";
            }
            return formatCompact(fuelAmount) + " mB";
        }

        /**
         * The link check comes before the capacity check, so a reserve with no links reads as
         * unlinked even when it reports a capacity.
         */
        private String reserveLabel() {
            if (reserveLinks <= 0.0F) {
                return "No linked reserve";
            }
            if (reserveCapacity > 0.0F) {
                return reserveFuelLabel + " " + formatCompact(reserveAmount) + " / " + formatCompact(reserveCapacity) + " mB";
            }
            return reserveFuelLabel + " " + formatCompact(reserveAmount) + " mB";
        }

        /**
         * Short card text, checked in priority order: missing link, then a fuel mismatch, then the
         * reserve's own fill percent.
         */
        private String reserveCardValue() {
            if (reserveLinks <= 0.0F) {
                return "NO LINK";
            }
            if (reserveMismatch) {
                return "CHECK";
            }
            return formatPercent(reservePercent);
        }

        /**
         * Adds the local tank and the reserve. For example, 500 + 1500 mB out of 1000 + 2000 mB
         * gives the compact form of 2000 / 3000 mB.
         */
        private String supplyLabel() {
            float effectiveAmount = fuelAmount + reserveAmount;
            float effectiveCapacity = fuelCapacity + reserveCapacity;
            if (effectiveCapacity > 0.0F) {
                return formatCompact(effectiveAmount) + " / " + formatCompact(effectiveCapacity) + " mB";
            }
            return formatCompact(effectiveAmount) + " mB";
        }

        /**
         * Same sum as supplyLabel, taken as a percent. With the numbers above, 2000 * 100 / 3000
         * is about 66.7. The result is clamped to 0..100, and when the combined capacity is not
         * positive the local tank's fuelPercent is used instead.
         */
        private float supplyPercent() {
            float effectiveCapacity = fuelCapacity + reserveCapacity;
            if (effectiveCapacity > 0.0F) {
                return Math.max(0.0F, Math.min(100.0F, ((fuelAmount + reserveAmount) * 100.0F) / effectiveCapacity));
            }
            return fuelPercent;
        }

        /**
         * The first matching condition wins. A disabled engine hides a redstone lockout, and both
         * hide fuel problems. A linked reserve that holds fuel is reported ahead of the local
         * tank.
         */
        private String statusLine() {
            if (!enabled) {
                return "Engine controls disabled";
            }
            if (redstoneDisabled) {
                return "Redstone lockout";
            }
            if (!validFuel || reserveMismatch) {
                return "Fuel type mismatch";
            }
            if (reserveLinks > 0.0F && reserveAmount > 0.0F) {
                return "Reserve linked into engine feed";
            }
            if (fuelAmount > 0.0F) {
                return "Local tank feeding engine";
            }
            return "No fuel reserve linked";
        }

        /**
         * Prefers the per-tick burn rate, then the remaining burn time, then the running flag.
         */
        private String flowLabel() {
            if (burnRate > 0.0F) {
                return formatCompact(burnRate) + "/t";
            }
            if (remainingTicks > 0.0F) {
                return MetricType.BURN_TIME.formatValue(remainingTicks);
            }
            return running ? "LIVE" : "IDLE";
        }

        /**
         * False in exactly the case where flowLabel falls through to IDLE: not running, no burn
         * rate and no remaining ticks.
         */
        private boolean hasFuelFlow() {
            return running || burnRate > 0.0F || remainingTicks > 0.0F;
        }

        /**
         * Invalid fuel outranks a reserve mismatch, which outranks a low tank below 20 percent
         * (zero excluded). The negated comparisons also treat NaN as empty. An empty local tank
         * with reserve fuel still gets the normal fuel color.
         */
        private int fuelColor(DisplayTheme theme) {
            if (!validFuel) {
                return DANGER_RED;
            }
            if (reserveMismatch) {
                return ALERT_AMBER;
            }
            if (fuelPercent > 0.0F && fuelPercent < 20.0F) {
                return ALERT_AMBER;
            }
            if (!(fuelPercent > 0.0F) && !(reserveAmount > 0.0F)) {
                return theme.dim;
            }
            return SAFE_ORANGE;
        }
    }

    /**
     * One record serves several process sources. sourceType is compared with exact, case-sensitive
     * equals on the literal, so a null or unknown type takes each method's fallback branch.
     */
    private record DieselProcessReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            String sourceType,
            float fluidAmount,
            float fluidCapacity,
            float fillPercent,
            float processPercent,
            boolean processing,
            float heatLevel,
            float oilRemaining,
            float pipeLength,
            float towerWidth,
            float towerHeight,
            float valvePercent,
            float redstoneOutput,
            float blocks,
            StateInfo state) {

        /**
         * Shows the tank fill when the capacity is known. Otherwise it shows the oil still in the
         * deposit, and otherwise the bare amount.
         */
        private String volumeLabel() {
            if (fluidCapacity > 0.0F) {
                return formatCompact(fluidAmount) + " / " + formatCompact(fluidCapacity) + " mB";
            }
            if (oilRemaining > 0.0F) {
                return formatCompact(oilRemaining) + " mB oil";
            }
            return formatCompact(fluidAmount) + " mB";
        }

        /**
         * A pumpjack with oil left shows the remaining volume. Other sources show one-decimal
         * percent text from String.format in the default locale, for example 37.0 shown as 37.0%
         * PROCESS while processing.
         */
        private String topLine() {
            if ("Oil Pumpjack".equals(sourceType) && oilRemaining > 0.0F) {
                return formatCompact(oilRemaining) + " mB remaining";
            }
            if (processing) {
                return String.format("%.1f%% PROCESS", processPercent);
            }
            return String.format("%.1f%% FILL", fillPercent);
        }

        /**
         * Uses the same source-type branches as auxValue, so the label always names the value
         * shown beside it.
         */
        private String auxLabel() {
            if ("Diesel Burner".equals(sourceType)) {
                return "VALVE";
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return "PIPE";
            }
            return "HEAT";
        }

        private String auxValue() {
            if ("Diesel Burner".equals(sourceType)) {
                return String.format("%.1f%%", valvePercent);
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return formatCompact(pipeLength);
            }
            return formatCompact(heatLevel);
        }

        /**
         * Rounds to the nearest level, so 1.6 shows LEVEL 2. Zero or negative heat shows COLD.
         */
        private String heatLabel() {
            if (heatLevel <= 0.0F) {
                return "COLD";
            }
            return "LEVEL " + Math.round(heatLevel);
        }

        /**
         * Heat bands: zero or less is dim, above 0 and below 2 is the warning color, and 2 or more
         * is the active color.
         */
        private int heatColor(DisplayTheme theme) {
            if (heatLevel <= 0.0F) {
                return theme.dim;
            }
            if (heatLevel < 2.0F) {
                return ALERT_AMBER;
            }
            return SAFE_ORANGE;
        }

        /**
         * Rounds each dimension and floors it at 1, so a width of 0.2 and a height of 3.6 show as
         * 1x4.
         */
        private String towerShapeLabel() {
            return Math.max(1, Math.round(towerWidth)) + "x" + Math.max(1, Math.round(towerHeight));
        }

        /**
         * Processing wins. Fluid present with no heat reports that heat is missing, and every
         * other case reads as separating.
         */
        private String distillationLine() {
            if (processing) {
                return "GAS + DIESEL";
            }
            if (heatLevel <= 0.0F && fillPercent > 0.0F) {
                return "NEEDS HEAT";
            }
            return "SEPARATING";
        }

        /**
         * Names the first node of the flow diagram. Only the pumpjack draws from a deposit.
         */
        private String inputNodeLabel() {
            return "Oil Pumpjack".equals(sourceType) ? "DEPOSIT" : "INPUT";
        }

        /**
         * Names the middle node of the flow diagram. Any source not listed falls back to PUMP.
         */
        private String processNodeLabel() {
            if ("Diesel Distillation Tower".equals(sourceType)) {
                return "TOWER";
            }
            if ("Diesel Burner".equals(sourceType)) {
                return "BURNER";
            }
            if ("Oil Barrel".equals(sourceType)) {
                return "BARREL";
            }
            return "PUMP";
        }

        /**
         * Names the last node. A burner outputs heat, a pumpjack outputs crude, and the rest use a
         * generic label.
         */
        private String outputNodeLabel() {
            if ("Diesel Burner".equals(sourceType)) {
                return "HEAT";
            }
            if ("Oil Pumpjack".equals(sourceType)) {
                return "CRUDE";
            }
            return "OUTPUT";
        }

        /**
         * The burner node shows its heat level. Other sources show only whether fluid is moving.
         */
        private String outputNodeValue() {
            if ("Diesel Burner".equals(sourceType)) {
                return formatCompact(heatLevel);
            }
            return processing ? "FLOW" : "HOLD";
        }

        private String oilLabel() {
            return oilRemaining > 0.0F ? formatCompact(oilRemaining) + " mB" : "DRY";
        }

        private String pipeLabel() {
            return pipeLength > 0.0F ? formatCompact(pipeLength) + " m" : "NO PIPE";
        }

        private String flowNodeValue() {
            return processing ? "CRUDE" : "HOLD";
        }

        /**
         * Scales the remaining oil against 10000 mB and clamps the result to 0.08..1, so any
         * non-empty deposit still draws a visible sliver. 400 gives 0.08, 5000 gives 0.5, and
         * 20000 gives 1.0, while zero or less gives 0.
         */
        private float depositVisualPercent() {
            if (oilRemaining <= 0.0F) {
                return 0.0F;
            }
            return Mth.clamp(oilRemaining / 10000.0F, 0.08F, 1.0F);
        }

        /**
         * A pumpjack is judged by absolute oil left, with a warning below 1000 mB. Other sources
         * are judged by fill percent, with a warning below 20.
         */
        private int fillColor(DisplayTheme theme) {
            if ("Oil Pumpjack".equals(sourceType)) {
                if (oilRemaining <= 0.0F) {
                    return theme.dim;
                }
                return oilRemaining < 1000.0F ? ALERT_AMBER : SAFE_ORANGE;
            }
            if (fillPercent <= 0.0F) {
                return theme.dim;
            }
            if (fillPercent < 20.0F) {
                return ALERT_AMBER;
            }
            return SAFE_ORANGE;
        }
    }

    /**
     * Combined reserve totals in the same shape as DieselEngineReadout's reserve components,
     * including the link count, the mismatch flag and the fuel label.
     */
    private record FuelReserveAggregate(
            float amount,
            float capacity,
            float fillPercent,
            float links,
            boolean mismatch,
            String label) {}

    /**
     * Gimbal angles plus optional attitude values. A NaN attitude value means that axis was not
     * measured.
     */
    private record GimbalReadout(
            float xAngle,
            float zAngle,
            float attitudePitch,
            float attitudeBank,
            float attitudeYaw,
            float forwardX,
            float forwardZ,
            String headingSource,
            float headingConfidence,
            float powerDown,
            float powerUp,
            float powerNorth,
            float powerSouth,
            float powerWest,
            float powerEast,
            StateInfo state) {

        /**
         * Largest tilt magnitude on either axis, for example x -12 and z 5 give 12.
         */
        private float maxTilt() {
            return Math.max(Math.abs(xAngle), Math.abs(zAngle));
        }

        /**
         * True when the pitch has no measurement, which means flightDeckPitch returns the raw
         * gimbal xAngle instead.
         */
        private boolean estimatedPitch() {
            return Float.isNaN(attitudePitch);
        }

        private boolean estimatedBank() {
            return Float.isNaN(attitudeBank);
        }

        /**
         * Uses the measured pitch when present and otherwise the gimbal x angle. flightDeckBank
         * does the same with zAngle.
         */
        private float flightDeckPitch() {
            return Float.isNaN(attitudePitch) ? xAngle : attitudePitch;
        }

        private float flightDeckBank() {
            return Float.isNaN(attitudeBank) ? zAngle : attitudeBank;
        }

        private boolean hasHeadingReference() {
            return !Float.isNaN(attitudeYaw);
        }

        /**
         * Returns 0 when there is no heading reference. Check hasHeadingReference to tell a real
         * heading of 0 from a missing one.
         */
        private float flightDeckYaw() {
            return hasHeadingReference() ? attitudeYaw : 0.0F;
        }

        private boolean hasForwardVector() {
            return !Float.isNaN(forwardX)
                    && !Float.isNaN(forwardZ)
                    && (forwardX * forwardX + forwardZ * forwardZ) > 0.0001F;
        }
    }

    /**
     * Snapshot of a hot-air lift burner and the balloon it fills, including predicted fill when no
     * balloon is attached.
     */
    private record HotAirBurnerReadout(
            String gasTypeText,
            float signalStrength,
            float gasOutput,
            float targetVolume,
            float capacityVolume,
            boolean powered,
            boolean canOutput,
            boolean balloonPresent,
            float balloonFillPercent,
            float balloonTargetPercent,
            float predictedPercent,
            float balloonLift,
            float outputPercent,
            float efficiencyPercent,
            StateInfo state) {

        /**
         * When the burner can output, efficiency is shown only above 0.5 percent, so 0.4 shows
         * OPEN. A powered but blocked burner shows BLOCK, and an unpowered one shows IDLE.
         */
        private String flowValue() {
            if (canOutput) {
                return efficiencyPercent > 0.5F ? "E " + formatPercent(efficiencyPercent) : "OPEN";
            }
            return powered ? "BLOCK" : "IDLE";
        }

        private int flowColor() {
            if (canOutput) {
                return SAFE_ORANGE;
            }
            return powered ? ALERT_AMBER : POWER_OFF;
        }

        /**
         * Actual fill comes first, then a prediction above 0.01, then a placeholder. fillColor
         * tests the same condition, so the dim color appears exactly when the placeholder does.
         */
        private String fillValue() {
            if (balloonPresent) {
                return formatPercent(balloonFillPercent);
            }
            if (predictedPercent > 0.01F) {
                return formatPercent(predictedPercent);
            }
            return "--";
        }

        private int fillColor(DisplayTheme theme) {
            if (!balloonPresent && !(predictedPercent > 0.01F)) {
                return theme.dim;
            }
            return SAFE_ORANGE;
        }
    }

    /**
     * Force breakdown for a moving contraption: raw force totals, per-source support, net margins,
     * mass, and how the forward axis was resolved.
     */
    private record ContraptionInfoReadout(
            float propulsion,
            float gravity,
            float drag,
            float levitation,
            float balloonLift,
            float lift,
            float magneticForce,
            float otherForce,
            float support,
            float forwardThrust,
            float netVertical,
            float netForward,
            float brakingForce,
            float downforce,
            float propulsionSupport,
            float levitationSupport,
            float balloonSupport,
            float aeroSupport,
            float magneticSupport,
            float otherSupport,
            float totalMass,
            String forwardAxisMode,
            float axisConfidence,
            String headingSource,
            StateInfo state) {

        /**
         * Thin aliases that give components the names the drawing code uses. They add no
         * computation.
         */
        private float upwardForce() {
            return support;
        }

        private float verticalMargin() {
            return netVertical;
        }

        private float thrustMargin() {
            return netForward;
        }

        private float thrust() {
            return forwardThrust;
        }

        private float reverseForce() {
            return brakingForce;
        }

        /**
         * Largest of support, gravity and downforce, floored at 1, so dividing bar lengths by it
         * never divides by zero. With all forces at zero the scale is 1.
         */
        private float verticalScale() {
            return Math.max(1.0F, Math.max(Math.max(upwardForce(), gravity), downforce));
        }

        private float forwardScale() {
            return Math.max(1.0F, Math.max(thrust(), reverseForce()));
        }

        /**
         * Known modes pass through unchanged, UNRESOLVED is shortened to UNRES, other non-blank
         * text passes through, and blank text becomes a placeholder. The switch on a String needs
         * a non-null mode, and forwardAxisColor needs the same.
         */
        private String forwardAxisTag() {
            switch (forwardAxisMode) {
                case "NOSE":
                case "BODY":
                case "VELO":
                case "MOTION":
                case "CACHED":
                    return forwardAxisMode;
                case "UNRESOLVED":
                    return "UNRES";
                default:
                    return forwardAxisMode != null && !forwardAxisMode.isBlank() ? forwardAxisMode : "--";
            }
        }

        /**
         * VELO and CACHED share the theme accent color, NOSE and BODY share the active color, and
         * unknown modes are dim.
         */
        private int forwardAxisColor(DisplayTheme theme) {
            switch (forwardAxisMode) {
                case "NOSE":
                    return SAFE_ORANGE;
                case "BODY":
                    return SAFE_ORANGE;
                case "VELO":
                    return theme.accent;
                case "MOTION":
                    return ALERT_AMBER;
                case "CACHED":
                    return theme.accent;
                case "UNRESOLVED":
                    return POWER_OFF;
                default:
                    return theme.dim;
            }
        }

        /**
         * Largest magnitude across every force component, floored at 1, so it also works as a safe
         * divisor.
         */
        private float dominantForce() {
            return Math.max(1.0F,
                    Math.max(Math.max(propulsion, gravity),
                            Math.max(Math.max(Math.max(drag, levitation), Math.max(balloonLift, lift)),
                                    Math.max(Math.max(magneticForce, otherForce),
                                            Math.max(support, Math.max(thrust(), reverseForce()))))));
        }

        /**
         * Because dominantForce is at least 1, the 1.01 threshold requires some force above 1.01.
         * All forces and the mass at zero give false.
         */
        private boolean hasLiveForceData() {
            return totalMass > 0.01F || dominantForce() > 1.01F;
        }
    }

    /**
     * Resolved heading of the vehicle. sourceLabel names where the heading came from and is shown
     * in subtitles and footers. fromGimbal switches the first legend cell.
     */
    private record HeadingReadout(
        float yaw,
        float forwardX,
        float forwardZ,
        String sourceLabel,
        float confidence,
        boolean fromGimbal,
        boolean velocityAssistReady
    ) {
        /**
         * A heading counts only if neither component is NaN and the squared length is above
         * 0.0001, so the vector must be longer than 0.01. For example, (0.005, 0.005) gives
         * 0.00005 and is rejected. Every heading-dependent line checks this first.
         */
        private boolean hasForwardVector() {
            return !Float.isNaN(this.forwardX) && !Float.isNaN(this.forwardZ)
                && this.forwardX * this.forwardX + this.forwardZ * this.forwardZ > 0.0001F;
        }
    }

    /**
     * The only public type. It reports the chosen nose setting, the selected and effective vehicle
     * presets, and how heading and velocity assist were resolved.
     */
    public record VehicleSettingsStatus(
            StatsDisplaySettings.NoseSetting noseSetting,
            StatsDisplaySettings.VehiclePreset selectedPreset,
            StatsDisplaySettings.VehiclePreset effectivePreset,
            String headingSource,
            String headingDetail,
            boolean headingAvailable,
            boolean velocityAssistReady,
            String velocityDetail,
            float previewYaw,
            String authorityLabel) {}

    /**
     * Tuning values for one vehicle preset: angle thresholds for the hold, bank and hard cues, and
     * cruise-speed limits by range.
     */
    private record VehicleBehaviorProfile(
            float holdAngle,
            float bankCueAngle,
            float hardCueAngle,
            float closeRangeDistance,
            float closeRangeSpeed,
            float rangeSpeedDivider,
            float minCruiseSpeed,
            float maxCruiseSpeed,
            float highRangeCruiseFloor,
            float lowRangeCruiseFloor) {}

    /**
     * Mutable per-panel animation memory. It holds the last two captured frames and whether the
     * gimbal was live at each one.
     */
    private static final class AerolineAnimationState {
        /**
         * Starts at Long.MIN_VALUE so the first game time seen never counts as a repeat.
         */
        private long lastTick = Long.MIN_VALUE;
        private boolean initialized;
        private boolean previousLive;
        private boolean currentLive;

        private float previousPitch;
        private float currentPitch;
        private float previousBank;
        private float currentBank;
        private float previousTrimNorm;
        private float currentTrimNorm;
        private float previousPlanNorm;
        private float currentPlanNorm;

        /**
         * Runs at most once per game tick. A second call in the same tick returns early; otherwise
         * it would copy current into previous and leave nothing to interpolate. The first call
         * seeds both frames with the same values.
         */
        private void capture(AeroFlightDeckReadout readout, long gameTime) {
            if (lastTick == gameTime) {
                return;
            }

            AerolineAnimatedFrame frame = captureAerolineFrame(readout);
            boolean live = readout.gimbal() != null;
            if (!initialized) {
                previousPitch = frame.pitch();
                currentPitch = frame.pitch();
                previousBank = frame.bank();
                currentBank = frame.bank();
                previousTrimNorm = frame.trimNorm();
                currentTrimNorm = frame.trimNorm();
                previousPlanNorm = frame.planNorm();
                currentPlanNorm = frame.planNorm();
                previousLive = live;
                currentLive = live;
                lastTick = gameTime;
                initialized = true;
                return;
            }

            // A change in gimbal liveness or a large plan jump snaps to the new frame instead of interpolating.
            boolean snap = live != currentLive || Math.abs(currentPlanNorm - frame.planNorm()) > 1.1F;
            // Without a snap, the old current frame becomes previous, which gives a one-tick lag
            // to blend across. With a snap, both ends equal the new frame, so sample returns it
            // unchanged.
            previousPitch = snap ? frame.pitch() : currentPitch;
            currentPitch = frame.pitch();
            previousBank = snap ? frame.bank() : currentBank;
            currentBank = frame.bank();
            previousTrimNorm = snap ? frame.trimNorm() : currentTrimNorm;
            currentTrimNorm = frame.trimNorm();
            previousPlanNorm = snap ? frame.planNorm() : currentPlanNorm;
            currentPlanNorm = frame.planNorm();
            // Liveness shifts the same way as the values, so sample can require both ends to be
            // live.
            previousLive = currentLive;
            currentLive = live;
            lastTick = gameTime;
        }

        /**
         * Returns the current frame as-is before the first capture or when either end lacks a live
         * gimbal. Otherwise it clamps alpha to 0..1 and blends each value. With alpha 0.25 and
         * pitch moving from 10 to 20, the pitch is 12.5.
         */
        private AerolineAnimatedFrame sample(float alpha) {
            if (!initialized || !currentLive || !previousLive) {
                return new AerolineAnimatedFrame(currentPitch, currentBank, currentTrimNorm, currentPlanNorm);
            }
            float clamped = Mth.clamp(alpha, 0.0F, 1.0F);
            return new AerolineAnimatedFrame(
                    Mth.lerp(clamped, previousPitch, currentPitch),
                    Mth.lerp(clamped, previousBank, currentBank),
                    Mth.lerp(clamped, previousTrimNorm, currentTrimNorm),
                    Mth.lerp(clamped, previousPlanNorm, currentPlanNorm));
        }
    }

    /**
     * One aggregated row per observer category. When observerCount is zero, the cells show "--"
     * instead of healthPercent and skip the alert strip, so the other numbers are not read in that
     * case.
     */
    private record BattleCategorySummary(DamageObserverSettings.ObserverCategory category, int observerCount,
            double healthPercent, int missingBlocks, int newBlocks, float cargoFillPercent, int weaponObservers,
            int readyWeapons) {}

    /**
     * Everything one battle frame needs, built once per render and passed to every draw helper.
     * state supplies the badge label and the colour of the detail lines, link supplies the weapon
     * observer count, and focusObserver's category decides which hero cell gets the double border.
     */
    private record BattleReadout(StatsDisplayPanelBE.BattleScreenLink link, BattleObserverSnapshot focusObserver,
            BattleObserverSnapshot weaponObserver, StatsDisplayPanelBE.DataChannel healthTrend,
            BattleCategorySummary[] categories, StateInfo state, String sourceLine, String headerRight,
            String statusLine, float cargoFillPercent, int readyWeaponCount, int loadedWeaponCount,
            long freshnessTicks) {}

    /**
     * One tile of the metric grid: a caption, a preformatted value string and the accent colour
     * used for that card.
     */
    private record BattleMetricCardSpec(String label, String value, int color) {}

    // ── Battle screen ──────────────────────────────────────────────────────

    private static void renderBattleScreenTexture(NativeImage image, StatsDisplayPanelBE be, SourceSelection selection,
            DisplayTheme theme, long tick) {
        // A null readout means there is nothing to draw yet, so the whole board is replaced by a
        // single placeholder message and no layout is computed.
        BattleReadout readout = resolveBattleReadout(be, selection, tick);
        if (readout == null) {
            renderUnsupportedTexture(image, theme, "Waiting for battle feed");
            return;
        }

        StatsDisplaySettings.BattleBoardPreset preset = resolveBattleBoardPreset(be);
        int width = image.getWidth();
        int height = image.getHeight();
        // The margin scales with the image but never drops below 8 px. For example, width 256
        // gives 256/30 = 8, and width 480 gives 16.
        int margin = Math.max(8, width / 30);
        int titleScale = width >= 360 ? 2 : 1;
        int titleHeight = BitmapFont.textHeight(titleScale);
        String battleTitle = battleBoardTitle(preset);

        BitmapFont.drawString(image, battleTitle, margin, margin, theme.text, titleScale);
        // The header text on the right gets a character budget of the inner width over 8, a
        // tighter ratio than the six pixels per character used elsewhere, with a floor of 8
        // characters. For width 256 and margin 8 that is 240/8 = 30 characters.
        BitmapFont.drawRight(image, truncate(readout.headerRight(), Math.max(8, (width - margin * 2) / 8)),
                width - margin, margin, theme.dim, 1);
        // About 100 px is held back from the source line so it does not run under the 92 px state
        // badge drawn on the same row. For width 256 the budget is (240-100)/6 = 23 characters.
        BitmapFont.drawString(image, truncate(readout.sourceLine(), Math.max(14, (width - margin * 2 - 100) / 6)),
                margin, margin + titleHeight + 3, theme.dim, 1);
        drawBadgeTexture(image, width - margin - 92, margin + titleHeight + 1, 92, 12,
                readout.state().label, readout.state().color);
        BitmapFont.drawString(image, truncate(readout.statusLine(), Math.max(14, (width - margin * 2) / 6)),
                margin, margin + titleHeight + 14, theme.accent, 1);

        // Content starts below the title plus three rows of header text, the source line, badge
        // and status line, which together add 26 px under the title.
        int contentTop = margin + titleHeight + 26;
        int contentHeight = Math.max(0, height - contentTop - margin);
        // The trend and focus strip is shown only when at least 96 px of content height remain.
        // Below that, the hero and the grid take the whole height.
        boolean showWideTrend = contentHeight >= 96;
        // The trend height is a third of the content, capped at a quarter of the image and never
        // below 30 px. Worked example: height 256 with contentHeight 200 gives min(64, 66) = 64,
        // and the hero then gets max(56, 200-64-6) = 130.
        int trendHeight = showWideTrend
                ? Math.max(30, Math.min(height / 4, Math.max(30, contentHeight / 3))) : 0;
        int heroHeight = showWideTrend
                ? Math.max(56, contentHeight - trendHeight - 6) : Math.max(48, contentHeight);
        // The hero takes 11/18 of the inner width after a 6 px gap, and the metric column gets the
        // rest. For width 256 the inner width is 234, which gives a hero of 143 and a metric
        // column of 91.
        int heroWidth = Math.max(118, ((width - margin * 2) - 6) * 11 / 18);
        int metricWidth = (width - margin * 2 - 6) - heroWidth;
        // If the remainder is too narrow for readable cards, the metric column is pinned to 82 px
        // and the hero shrinks to what is left, but never below 110 px.
        if (metricWidth < 82) {
            metricWidth = 82;
            heroWidth = Math.max(110, (width - margin * 2 - 6) - metricWidth);
        }
        int metricX = margin + heroWidth + 6;

        // Each preset pairs a hero panel with a card set. Any preset not listed falls to the
        // default tactical overview, which shows every category and the overview cards.
        switch (preset) {
            case WEAPONS_BOARD -> {
                drawBattleWeaponHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme);
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleWeaponSummaryCards(readout, theme), theme);
            }
            case DAMAGE_TRENDS -> {
                drawBattleCategoryHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick,
                        "INTEGRITY MAP", battleDamageHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleDamageCards(readout, theme), theme);
            }
            case CARGO_AND_SYSTEMS -> {
                // The systems board shows only four categories, so its hero grid is always two
                // rows of two cells.
                drawBattleCategoryHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick,
                        "SYSTEMS OVERVIEW", battleSystemsLine(readout),
                        new DamageObserverSettings.ObserverCategory[] {
                                DamageObserverSettings.ObserverCategory.POWER,
                                DamageObserverSettings.ObserverCategory.CONTROL,
                                DamageObserverSettings.ObserverCategory.LIFT,
                                DamageObserverSettings.ObserverCategory.CARGO });
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight,
                        battleSystemCards(readout, theme), theme);
            }
            default -> {
                drawBattleHeroTexture(image, margin, contentTop, heroWidth, heroHeight, readout, theme, tick);
                drawBattleMetricGridTexture(image, metricX, contentTop, metricWidth, heroHeight, readout, theme);
            }
        }

        if (showWideTrend) {
            int trendY = contentTop + heroHeight + 6;
            // The damage-trends preset gives the graph 13/18 of the width instead of 11/18. At
            // inner width 234 that is 169, which leaves a focus width of 65; that is below 88, so
            // the focus section is pinned to 88 and the trend becomes 146.
            int trendWidth = Math.max(96, ((width - margin * 2) - 6)
                    * (preset == StatsDisplaySettings.BattleBoardPreset.DAMAGE_TRENDS ? 13 : 11) / 18);
            int focusWidth = (width - margin * 2 - 6) - trendWidth;
            if (focusWidth < 88) {
                focusWidth = 88;
                trendWidth = Math.max(96, (width - margin * 2 - 6) - focusWidth);
            }
            drawBattleTrendTexture(image, margin, trendY, trendWidth, trendHeight, readout, theme);
            drawBattleFocusSectionTexture(image, margin + trendWidth + 6, trendY, focusWidth, trendHeight,
                    readout, theme);
        }
    }

    private static void renderBattleScreenGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            StatsDisplayPanelBE be, SourceSelection selection, DisplayTheme theme, long tick) {
        // Same flow as the texture path, but the sizes are in GUI pixels and offset by x and y,
        // since the board may sit anywhere on screen.
        BattleReadout readout = resolveBattleReadout(be, selection, tick);
        if (readout == null) {
            drawUnsupportedGui(graphics, font, x, y, width, height, theme, "Waiting for battle feed");
            return;
        }

        StatsDisplaySettings.BattleBoardPreset preset = resolveBattleBoardPreset(be);
        // The GUI margin is a 28th of the width with a 10 px floor, slightly larger than on the
        // texture because font glyphs are bigger.
        int margin = Math.max(10, width / 28);
        // truncateGui works in measured pixels, so the right header is limited to a quarter of the
        // board width, never less than 36 px.
        String headerRight = truncateGui(font, readout.headerRight(), Math.max(36, width / 4));

        graphics.drawString(font, battleBoardTitle(preset), x + margin, y + margin - 2, theme.text);
        graphics.drawString(font, headerRight,
                x + width - margin - font.width(headerRight), y + margin - 2, theme.dim);
        // 120 px is reserved on this row for the 108 px badge drawn at the top right.
        graphics.drawString(font, truncateGui(font, readout.sourceLine(), width - margin * 2 - 120),
                x + margin, y + margin + 10, theme.dim);
        drawBadgeGui(graphics, font, x + width - margin - 108, y + margin - 2, 108, 16,
                readout.state().label, readout.state().color);
        graphics.drawString(font, truncateGui(font, readout.statusLine(), width - margin * 2),
                x + margin, y + margin + 22, theme.accent);

        int contentTop = y + margin + 34;
        int contentHeight = Math.max(0, y + height - contentTop - margin);
        // The GUI needs 112 px of content height before the strip appears, and the gaps between
        // panels are 8 px instead of 6.
        boolean showWideTrend = contentHeight >= 112;
        // This mirrors the texture formula but uses a fifth of the height and a quarter of the
        // content, with a 28 px floor.
        int trendHeight = showWideTrend ? Math.max(28, Math.min(height / 5, Math.max(28, contentHeight / 4))) : 0;
        int heroHeight = showWideTrend ? Math.max(72, contentHeight - trendHeight - 8) : Math.max(56, contentHeight);
        int heroWidth = Math.max(136, ((width - margin * 2) - 8) * 11 / 18);
        int metricWidth = (width - margin * 2 - 8) - heroWidth;
        // The metric column here is pinned to 102 px, and the hero floor drops to 122 px.
        if (metricWidth < 102) {
            metricWidth = 102;
            heroWidth = Math.max(122, (width - margin * 2 - 8) - metricWidth);
        }
        int metricX = x + margin + heroWidth + 8;

        switch (preset) {
            case WEAPONS_BOARD -> {
                drawBattleWeaponHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme);
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleWeaponSummaryCards(readout, theme), theme);
            }
            case DAMAGE_TRENDS -> {
                drawBattleCategoryHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme,
                        tick, "INTEGRITY MAP", battleDamageHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleDamageCards(readout, theme), theme);
            }
            case CARGO_AND_SYSTEMS -> {
                drawBattleCategoryHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme,
                        tick, "SYSTEMS OVERVIEW", battleSystemsLine(readout),
                        new DamageObserverSettings.ObserverCategory[] {
                                DamageObserverSettings.ObserverCategory.POWER,
                                DamageObserverSettings.ObserverCategory.CONTROL,
                                DamageObserverSettings.ObserverCategory.LIFT,
                                DamageObserverSettings.ObserverCategory.CARGO });
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight,
                        battleSystemCards(readout, theme), theme);
            }
            default -> {
                drawBattleHeroGui(graphics, font, x + margin, contentTop, heroWidth, heroHeight, readout, theme, tick);
                drawBattleMetricGridGui(graphics, font, metricX, contentTop, metricWidth, heroHeight, readout, theme);
            }
        }

        if (showWideTrend) {
            int trendY = contentTop + heroHeight + 8;
            int trendWidth = Math.max(116, ((width - margin * 2) - 8)
                    * (preset == StatsDisplaySettings.BattleBoardPreset.DAMAGE_TRENDS ? 13 : 11) / 18);
            int focusWidth = (width - margin * 2 - 8) - trendWidth;
            if (focusWidth < 104) {
                focusWidth = 104;
                // When the focus section is pinned, the trend floor here is 108 px, lower than the
                // 116 px floor used for the initial split.
                trendWidth = Math.max(108, (width - margin * 2 - 8) - focusWidth);
            }
            drawBattleTrendGui(graphics, font, x + margin, trendY, trendWidth, trendHeight, readout, theme);
            drawBattleFocusSectionGui(graphics, font, x + margin + trendWidth + 8, trendY, focusWidth, trendHeight,
                    readout, theme);
        }
    }

    private static void drawBattleHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick) {
        // The default board is the category hero over all categories, titled as a tactical
        // overview.
        drawBattleCategoryHeroTexture(image, x, y, width, height, readout, theme, tick, "TACTICAL OVERVIEW",
                battleHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
    }

    private static void drawBattleCategoryHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick, String title, String detail,
            DamageObserverSettings.ObserverCategory[] categories) {
        // drawSectionTexture returns the y where section content may start, below its title. The
        // detail line goes there in the readout's state colour.
        int sectionY = drawSectionTexture(image, x, y, width, height, theme, title);
        BitmapFont.drawString(image, truncate(detail, Math.max(10, (width - 8) / 6)),
                x + 4, sectionY + 1, readout.state().color, 1);

        int heroY = sectionY + 12;
        int gap = 4;
        // Cells fill two columns, so the row count is the category count divided by two, rounded
        // up: four categories give two rows. The max keeps the divisor at one for an empty array.
        int rows = Math.max(1, (categories.length + 2 - 1) / 2);
        int cellWidth = Math.max(36, (width - 8 - gap) / 2);
        // The remaining height is split evenly between rows after gaps and a 4 px bottom pad,
        // never below 18 px. For example, 100 px left with two rows gives (100-4-4)/2 = 46.
        int cellHeight = Math.max(18, (y + height - heroY - 4 - gap * Math.max(0, rows - 1)) / rows);
        for (int index = 0; index < categories.length; index++) {
            int col = index % 2;
            int row = index / 2;
            // Cells run left to right, then top to bottom: index 0 is top left, 1 is top right, 2
            // starts the second row.
            int cellX = x + 4 + col * (cellWidth + gap);
            int cellY = heroY + row * (cellHeight + gap);
            BattleCategorySummary summary = findBattleCategory(readout, categories[index]);
            // A cell is marked focused only when a focus observer exists and shares this summary's
            // category.
            drawBattleCategoryCellTexture(image, cellX, cellY, cellWidth, cellHeight, summary,
                    readout.focusObserver() != null && readout.focusObserver().category() == summary.category(),
                    theme, tick);
        }
    }

    private static void drawBattleHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick) {
        drawBattleCategoryHeroGui(graphics, font, x, y, width, height, readout, theme, tick, "TACTICAL OVERVIEW",
                battleHeroLine(readout), DamageObserverSettings.ObserverCategory.values());
    }

    private static void drawBattleCategoryHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme, long tick, String title, String detail,
            DamageObserverSettings.ObserverCategory[] categories) {
        int sectionY = drawSectionGui(graphics, font, x, y, width, height, theme, title);
        graphics.drawString(font, truncateGui(font, detail, width - 8), x + 4, sectionY + 1, readout.state().color);

        // The GUI steps down by one font line plus 2 px, where the texture uses a fixed 12 px.
        int heroY = sectionY + font.lineHeight + 2;
        int gap = 6;
        int rows = Math.max(1, (categories.length + 2 - 1) / 2);
        // GUI cells have a 6 px gap and larger floors (48 wide, 22 tall) than the texture cells.
        int cellWidth = Math.max(48, (width - 8 - gap) / 2);
        int cellHeight = Math.max(22, (y + height - heroY - 4 - gap * Math.max(0, rows - 1)) / rows);
        for (int index = 0; index < categories.length; index++) {
            int col = index % 2;
            int row = index / 2;
            int cellX = x + 4 + col * (cellWidth + gap);
            int cellY = heroY + row * (cellHeight + gap);
            BattleCategorySummary summary = findBattleCategory(readout, categories[index]);
            drawBattleCategoryCellGui(graphics, font, cellX, cellY, cellWidth, cellHeight, summary,
                    readout.focusObserver() != null && readout.focusObserver().category() == summary.category(),
                    theme, tick);
        }
    }

    private static void drawBattleWeaponHeroTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        int sectionY = drawSectionTexture(image, x, y, width, height, theme, "WEAPON POSTURE");
        BitmapFont.drawString(image, truncate(battleWeaponsLine(readout), Math.max(10, (width - 8) / 6)),
                x + 4, sectionY + 1, battleWeaponSummaryColor(readout), 1);
        // Without weapon observers the board shows a two-line hint centred in the panel and
        // returns before any cards are drawn.
        if (readout.link().getWeaponObserverCount() <= 0) {
            BitmapFont.drawCentered(image, "No weapon observers", x, y + height / 2 - 6, width, theme.text, 1);
            BitmapFont.drawCentered(image, "Link WEAPONS zones to unlock this board",
                    x, y + height / 2 + 6, width, theme.dim, 1);
            return;
        }

        int cardsY = sectionY + 12;
        // The focus cards reuse the metric grid inside the hero panel, inset 4 px and at least 22
        // px tall.
        drawBattleMetricGridTexture(image, x + 4, cardsY, width - 8, Math.max(22, y + height - cardsY - 4),
                battleWeaponFocusCards(readout, theme), theme);
    }

    private static void drawBattleWeaponHeroGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        int sectionY = drawSectionGui(graphics, font, x, y, width, height, theme, "WEAPON POSTURE");
        graphics.drawString(font, truncateGui(font, battleWeaponsLine(readout), width - 8),
                x + 4, sectionY + 1, battleWeaponSummaryColor(readout));
        if (readout.link().getWeaponObserverCount() <= 0) {
            graphics.drawCenteredString(font, "No weapon observers", x + width / 2,
                    y + height / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Link WEAPONS zones to unlock this board", x + width / 2,
                    y + height / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        // The focus cards start one font line plus 2 px below the section header, and are at least
        // 26 px tall.
        int cardsY = sectionY + font.lineHeight + 2;
        drawBattleMetricGridGui(graphics, font, x + 4, cardsY, width - 8, Math.max(26, y + height - cardsY - 4),
                battleWeaponFocusCards(readout, theme), theme);
    }

    private static void drawBattleCategoryCellTexture(NativeImage image, int x, int y, int width, int height,
            BattleCategorySummary summary, boolean focused, DisplayTheme theme, long tick) {
        // The accent colour is derived from the summary and drives the border, the blinking strip
        // and the value text.
        int accent = battleCategoryColor(summary, theme);
        TextureGraphRenderer.fillRect(image, x, y, width, height, darken(theme.graphBg, 0.88f));
        // Focused cells get a border blended toward the theme accent plus a second inner border
        // toward the text colour. Other cells get a slightly darkened single border.
        TextureGraphRenderer.drawBorder(image, x, y, width, height, 1,
                focused ? mixColor(theme.accent, accent, 0.45f) : darken(accent, 0.92f));
        if (focused) {
            TextureGraphRenderer.drawBorder(image, x + 1, y + 1, width - 2, height - 2, 1,
                    mixColor(theme.text, accent, 0.35f));
        }
        // Blinking strip while blocks are missing or new
        if (summary.observerCount() > 0 && (summary.missingBlocks() > 0 || summary.newBlocks() > 0)) {
            // The strip toggles every 10 ticks: ticks 0 to 9 use full accent and ticks 10 to 19
            // use the darkened shade. It is 2 px tall, just inside the border.
            TextureGraphRenderer.fillRect(image, x + 1, y + 1, width - 2, 2,
                    ((tick / 10L) % 2L == 0L) ? accent : darken(accent, 0.65f));
        }

        // The category enum name is truncated to the cell width at six pixels per character,
        // keeping at least 4 characters.
        BitmapFont.drawString(image, truncate(summary.category().name(), Math.max(4, (width - 8) / 6)),
                x + 3, y + 3, theme.dim, 1);
        if (summary.observerCount() > 0) {
            // The observer count is right-aligned in the same row as the name, and only when there
            // is at least one observer.
            BitmapFont.drawRight(image, Integer.toString(summary.observerCount()),
                    x + width - 3, y + 3, theme.text, 1);
        }

        // The value is doubled in size only when the cell is at least 78 by 28 px. The character
        // budget below divides by the scale so doubled text still fits.
        int valueScale = width >= 78 && height >= 28 ? 2 : 1;
        // A category with no observers shows "--" in the dim colour instead of a health
        // percentage.
        BitmapFont.drawCentered(image, truncate(
                summary.observerCount() > 0 ? battlePercentShort(summary.healthPercent()) : "--",
                Math.max(4, width / (6 * valueScale))),
                x, y + height / 2 - BitmapFont.textHeight(valueScale) / 2 + 1,
                width, summary.observerCount() > 0 ? accent : theme.dim, valueScale);
        // The detail line sits 10 px above the cell bottom and is brightened when the cell is
        // focused.
        BitmapFont.drawCentered(image, truncate(battleCategoryDetail(summary), Math.max(6, (width - 8) / 6)),
                x, y + height - 10, width, focused ? theme.text : theme.dim, 1);
    }

    private static void drawBattleCategoryCellGui(GuiGraphics graphics, Font font, int x, int y, int width, int height,
            BattleCategorySummary summary, boolean focused, DisplayTheme theme, long tick) {
        int accent = battleCategoryColor(summary, theme);
        graphics.fill(x, y, x + width, y + height, darken(theme.graphBg, 0.88f));
        borderGui(graphics, x, y, width, height, focused ? mixColor(theme.accent, accent, 0.45f) : darken(accent, 0.92f));
        if (focused) {
            borderGui(graphics, x + 1, y + 1, width - 2, height - 2, mixColor(theme.text, accent, 0.35f));
        }
        // Blinking strip while blocks are missing or new
        if (summary.observerCount() > 0 && (summary.missingBlocks() > 0 || summary.newBlocks() > 0)) {
            // GuiGraphics.fill takes corner coordinates, so x+width-1 and y+3 give the same 2 px
            // strip inside the border as the texture version.
            graphics.fill(x + 1, y + 1, x + width - 1, y + 3,
                    ((tick / 10L) % 2L == 0L) ? accent : darken(accent, 0.65f));
        }

        graphics.drawString(font, truncateGui(font, summary.category().name(), width - 8), x + 3, y + 3, theme.dim);
        if (summary.observerCount() > 0) {
            String count = Integer.toString(summary.observerCount());
            graphics.drawString(font, count, x + width - 3 - font.width(count), y + 3, theme.text);
        }
        // The value is picked once and used for both the text and the colour choice, with "--"
        // when no observers report.
        String value = summary.observerCount() > 0 ? battlePercentShort(summary.healthPercent()) : "--";
        graphics.drawCenteredString(font, truncateGui(font, value, width - 8),
                x + width / 2, y + height / 2 - font.lineHeight / 2 + 1,
                summary.observerCount() > 0 ? accent : theme.dim);
        graphics.drawCenteredString(font, truncateGui(font, battleCategoryDetail(summary), width - 8),
                x + width / 2, y + height - font.lineHeight - 2, focused ? theme.text : theme.dim);
    }

    private static void drawBattleMetricGridTexture(NativeImage image, int x, int y, int width, int height,
            BattleReadout readout, DisplayTheme theme) {
        // This overload fills the grid with the default overview cards built from the readout.
        drawBattleMetricGridTexture(image, x, y, width, height, battleOverviewCards(readout, theme), theme);
    }

    private static void drawBattleMetricGridTexture(NativeImage image, int x, int y, int width, int height,
            BattleMetricCardSpec[] cards, DisplayTheme theme) {
        int gap = 4;
        // Cards form a 2 by 3 grid with 4 px gaps. Each cell takes half the width and a third of
        // the height, with floors of 28 and 16 px.
        int cardWidth = Math.max(28, (width - gap) / 2);
        int cardHeight = Math.max(16, (height - gap * 2) / 3);

        // At most six cards are drawn. Extra specs are ignored, and fewer specs leave empty slots.
        for (int index = 0; index < Math.min(6, cards.length); index++) {
            int col = index % 2;
            int row = index / 2;
            int cardX = x + col * (cardWidth + gap);
            int cardY = y + row * (cardHeight + gap);
            // The right column takes whatever width the left one leaves, so odd pixels are not
            // lost. For width 91 the left is 43 and the right 44.
            int currentWidth = col == 0 ? cardWidth : width - cardWidth - gap;
            // The third row absorbs the vertical remainder. For height 130 the card height is 40,
            // and the last row becomes 130-80-8 = 42.
            int currentHeight = row == 2 ? height - cardHeight * 2 - gap * 2 : cardHeight;
            BattleMetricCardSpec spec = cards[index];
            drawMetricCardTexture(image, cardX, cardY, currentWidth, currentHeight,
                    spec.label(), spec.value(), theme, spec.color());
        }
    }

    /**
     * Convenience overload that draws the six strategic-overview cards.
     */
    private static void drawBattleMetricGridGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                BattleReadout readout, DisplayTheme theme) {
        drawBattleMetricGridGui(graphics, font, x, y, w, h, battleOverviewCards(readout, theme), theme);
    }

    /** Lays out up to six cards in a 2x3 grid; the last column and row take the leftover space. */
    private static void drawBattleMetricGridGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                BattleMetricCardSpec[] cards, DisplayTheme theme) {
        // Minimum sizes win over fitting: with w=100 and h=90, cardW=max(42,47)=47 and
        // cardH=max(22,26)=26. The second column then gets 100-47-6=47 and the third row
        // 90-52-12=26, so any rounding loss ends up in the right column and bottom row.
        int cardW = Math.max(42, (w - 6) / 2);
        int cardH = Math.max(22, (h - 12) / 3);
        // Slots are filled row-major, so cards 0 and 1 form the top row; extra cards past six are
        // ignored and a shorter array leaves slots empty.
        for (int index = 0; index < Math.min(6, cards.length); index++) {
            int col = index % 2;
            int row = index / 2;
            int cx = x + col * (cardW + 6);
            int cy = y + row * (cardH + 6);
            int drawW = col == 0 ? cardW : (w - cardW - 6);
            // The bottom row takes what remains after two rows and two 6-pixel gaps, which absorbs
            // the remainder dropped by the integer division.
            int drawH = row == 2 ? (h - cardH * 2 - 12) : cardH;
            BattleMetricCardSpec card = cards[index];
            drawMetricCardGui(graphics, font, cx, cy, drawW, drawH, card.label(), card.value(), theme, card.color());
        }
    }

    private static void drawBattleTrendTexture(NativeImage image, int x, int y, int w, int h,
                                               BattleReadout readout, DisplayTheme theme) {
        // The section helper returns the y where content starts below the header, and the
        // sparkline is placed from it.
        int contentY = drawSectionTexture(image, x, y, w, h, theme, "INTEGRITY TREND");
        String trendWindow = battleTrendWindow(readout.healthTrend());
        if (!trendWindow.isEmpty()) {
            // Without font metrics, the header is clipped to a character budget of one per seven
            // pixels of width, with at least six characters.
            BitmapFont.drawRight(image, truncate(trendWindow, Math.max(6, w / 7)),
                    x + w - 4, y + 3, theme.dim, 1);
        }
        // A sparkline needs at least two samples; a missing trend channel or a single sample shows
        // the warming-up placeholder instead.
        if (readout.healthTrend() != null && readout.healthTrend().getStore().getSampleCount() >= 2) {
            int sparkX = x + 4;
            int sparkY = contentY + 2;
            int sparkW = w - 8;
            // The sparkline fills to 3 pixels above the bottom edge but is never shorter than 8
            // pixels.
            int sparkH = Math.max(8, y + h - sparkY - 3);
            drawSparklineTextureOnly(image, sparkX, sparkY, sparkW, sparkH, readout.healthTrend().getStore(),
                    readout.state().color, theme.grid);
            // The current trend value is drawn at the bottom right in the state color, with 0
            // passed to valueOr as the fallback.
            BitmapFont.drawRight(image, battlePercentShort(valueOr(readout.healthTrend(), 0.0f)),
                    x + w - 4, y + h - 10, readout.state().color, 1);
        } else {
            BitmapFont.drawCentered(image, "Warming up trend", x, y + h / 2 - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Need more battle samples", x, y + h / 2 + 6, w, theme.dim, 1);
        }
    }

    private static void drawBattleTrendGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                           BattleReadout readout, DisplayTheme theme) {
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, "INTEGRITY TREND");
        String trendWindow = battleTrendWindow(readout.healthTrend());
        if (!trendWindow.isEmpty()) {
            // Unlike the texture path, the window label is right-aligned by its measured width and
            // is not truncated.
            graphics.drawString(font, trendWindow, x + w - 4 - font.width(trendWindow), y + 3, theme.dim);
        }
        if (readout.healthTrend() != null && readout.healthTrend().getStore().getSampleCount() >= 2) {
            int sparkX = x + 4;
            int sparkY = contentY + 2;
            int sparkW = w - 8;
            // The GUI floor is 12 pixels against 8 in the texture variant, matching the larger
            // spacing used on the GUI side.
            int sparkH = Math.max(12, y + h - sparkY - 4);
            drawSparklineGuiOnly(graphics, sparkX, sparkY, sparkW, sparkH, readout.healthTrend().getStore(),
                    readout.state().color, theme.grid);
            String text = battlePercentShort(valueOr(readout.healthTrend(), 0.0f));
            // The value sits one font line plus 2 pixels above the bottom edge.
            graphics.drawString(font, text, x + w - 4 - font.width(text), y + h - font.lineHeight - 2, readout.state().color);
        } else {
            graphics.drawCenteredString(font, "Warming up trend", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Need more battle samples", x + w / 2, y + h / 2 + font.lineHeight + 2, theme.dim);
        }
    }

    private static void drawBattleFocusSectionTexture(NativeImage image, int x, int y, int w, int h,
                                                      BattleReadout readout, DisplayTheme theme) {
        // A weapon observer takes priority over the general focus observer, but the weapon layout
        // is used only if that observer's weapon is detected.
        BattleObserverSnapshot observer = readout.weaponObserver() != null ? readout.weaponObserver() : readout.focusObserver();
        boolean weaponFocus = observer != null && observer.weapon().detected();
        int contentY = drawSectionTexture(image, x, y, w, h, theme, weaponFocus ? "WEAPON FOCUS" : "FOCUS DETAIL");
        // The header shows the weapon summary in weapon mode and the observer's name otherwise.
        String headerRight = weaponFocus ? battleWeaponHeader(observer) : battleObserverName(observer);
        if (!headerRight.isEmpty()) {
            BitmapFont.drawRight(image, truncate(headerRight, Math.max(6, w / 7)), x + w - 4, y + 3, theme.dim, 1);
        }
        // Without an observer, no cards can be filled, so a two-line placeholder is drawn and the
        // method returns early.
        if (observer == null) {
            BitmapFont.drawCentered(image, "Awaiting observer", x, y + h / 2 - 6, w, theme.text, 1);
            BitmapFont.drawCentered(image, "Display Link live feed needed", x, y + h / 2 + 6, w, theme.dim, 1);
            return;
        }

        int innerX = x + 4;
        int innerY = contentY + 2;
        int innerW = w - 8;
        int cardH = Math.max(12, y + h - innerY - 3);
        // Three cards with two 4-pixel gaps: with innerW=92, cardW=max(22,28)=28, and the third
        // card gets 92-64=28, taking any remainder.
        int cardW = Math.max(22, (innerW - 8) / 3);
        if (weaponFocus) {
            BattleWeaponSnapshot weapon = observer.weapon();
            drawMetricCardTexture(image, innerX, innerY, cardW, cardH, "READY", weapon.readiness(), theme, battleWeaponColor(weapon));
            drawMetricCardTexture(image, innerX + cardW + 4, innerY, cardW, cardH, "LOAD", weapon.loadedState(), theme, battleWeaponLoadColor(weapon));
            drawMetricCardTexture(image, innerX + (cardW + 4) * 2, innerY, innerW - (cardW + 4) * 2, cardH, "AMMO",
                    battleAmmoText(weapon), theme, battleAmmoColor(weapon));
        } else {
            drawMetricCardTexture(image, innerX, innerY, cardW, cardH, "ZONE", observer.category().name(), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardTexture(image, innerX + cardW + 4, innerY, cardW, cardH, "INTEGRITY",
                    battlePercentShort(observer.healthPercent()), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            // DELTA is colored by the first condition that holds: missing blocks, then new blocks,
            // then the dim theme color.
            drawMetricCardTexture(image, innerX + (cardW + 4) * 2, innerY, innerW - (cardW + 4) * 2, cardH, "DELTA",
                    battleDeltaText(observer), theme,
                    observer.missingBlocks() > 0 ? DANGER_RED : (observer.newBlocks() > 0 ? ALERT_AMBER : theme.dim));
        }
    }

    private static void drawBattleFocusSectionGui(GuiGraphics graphics, Font font, int x, int y, int w, int h,
                                                  BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot observer = readout.weaponObserver() != null ? readout.weaponObserver() : readout.focusObserver();
        boolean weaponFocus = observer != null && observer.weapon().detected();
        int contentY = drawSectionGui(graphics, font, x, y, w, h, theme, weaponFocus ? "WEAPON FOCUS" : "FOCUS DETAIL");
        String headerRight = weaponFocus ? battleWeaponHeader(observer) : battleObserverName(observer);
        if (!headerRight.isEmpty()) {
            // The header is cut to the larger of 36 pixels or half the section width before being
            // right-aligned.
            headerRight = truncateGui(font, headerRight, Math.max(36, w / 2));
            graphics.drawString(font, headerRight, x + w - 4 - font.width(headerRight), y + 3, theme.dim);
        }
        if (observer == null) {
            graphics.drawCenteredString(font, "Awaiting observer", x + w / 2, y + h / 2 - font.lineHeight / 2, theme.text);
            graphics.drawCenteredString(font, "Display Link live feed needed", x + w / 2, y + h / 2 + font.lineHeight + 2, theme.dim);
            return;
        }

        int innerX = x + 4;
        int innerY = contentY + 2;
        int innerW = w - 8;
        int cardH = Math.max(18, y + h - innerY - 4);
        // Same three-card layout as the texture variant, but with 6-pixel gaps, so 12 pixels are
        // subtracted before dividing by three.
        int cardW = Math.max(32, (innerW - 12) / 3);
        if (weaponFocus) {
            BattleWeaponSnapshot weapon = observer.weapon();
            drawMetricCardGui(graphics, font, innerX, innerY, cardW, cardH, "READY", weapon.readiness(), theme,
                    battleWeaponColor(weapon));
            drawMetricCardGui(graphics, font, innerX + cardW + 6, innerY, cardW, cardH, "LOAD", weapon.loadedState(), theme,
                    battleWeaponLoadColor(weapon));
            drawMetricCardGui(graphics, font, innerX + (cardW + 6) * 2, innerY, innerW - (cardW + 6) * 2, cardH, "AMMO",
                    battleAmmoText(weapon), theme, battleAmmoColor(weapon));
        } else {
            drawMetricCardGui(graphics, font, innerX, innerY, cardW, cardH, "ZONE", observer.category().name(), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardGui(graphics, font, innerX + cardW + 6, innerY, cardW, cardH, "INTEGRITY",
                    battlePercentShort(observer.healthPercent()), theme,
                    battleHealthColor(observer.healthPercent(), observer.missingBlocks()));
            drawMetricCardGui(graphics, font, innerX + (cardW + 6) * 2, innerY, innerW - (cardW + 6) * 2, cardH, "DELTA",
                    battleDeltaText(observer), theme,
                    observer.missingBlocks() > 0 ? DANGER_RED : (observer.newBlocks() > 0 ? ALERT_AMBER : theme.dim));
        }
    }

    /**
     * Computes everything a battle layout needs in one pass over the link's observers. It returns
     * null when the panel has no battle screen link, and every draw and card method relies on a
     * non-null readout.
     */
    private static BattleReadout resolveBattleReadout(StatsDisplayPanelBE be, SourceSelection sources, long currentTick) {
        StatsDisplayPanelBE.BattleScreenLink link = findBattleScreenLink(be, sources);
        if (link == null) {
            return null;
        }
        List<BattleObserverSnapshot> observers = link.getObservers();
        BattleObserverSnapshot focusObserver = priorityBattleObserver(observers);
        BattleObserverSnapshot weaponObserver = priorityWeaponObserver(observers);
        BattleCategorySummary[] categories = buildBattleCategorySummaries(observers);
        // The trend channel is looked up by metric id and label and may be null; the trend drawers
        // then show their placeholder.
        StatsDisplayPanelBE.DataChannel trend = findMetric(sources, "battle_overall_health_pct", "Battle Overall Integrity %");
        float cargoFillPercent = computeBattleCargoFillPercent(observers);
        int readyWeaponCount = countReadyWeapons(observers);
        int loadedWeaponCount = countLoadedWeapons(observers);
        // Clamped so that a last-data tick ahead of the current tick reads as zero age rather than
        // a negative one.
        long freshnessTicks = Math.max(0L, currentTick - link.getLastDataTick());
        StateInfo state = describeBattleState(link, freshnessTicks, readyWeaponCount, loadedWeaponCount);
        // Fallback chain for the source line: the selection label, then the link's display name,
        // then the fixed "Battle Bridge"; blank strings count as missing.
        String sourceLine = sources != null ? sources.label : "";
        if (sourceLine == null || sourceLine.isBlank()) {
            sourceLine = link.getDisplayName();
        }
        if (sourceLine == null || sourceLine.isBlank()) {
            sourceLine = "Battle Bridge";
        }
        String headerRight = buildBattleHeaderRight(link, readyWeaponCount);
        // Status line format is the freshness text, then " / ", then the focus description, such
        // as an age followed by the focused observer.
        String statusLine = battleFreshnessText(freshnessTicks) + " / " + battleFocusLine(focusObserver, weaponObserver);
        return new BattleReadout(link, focusObserver, weaponObserver, trend, categories, state, sourceLine, headerRight,
                statusLine, cargoFillPercent, readyWeaponCount, loadedWeaponCount, freshnessTicks);
    }

    /**
     * Starts from the panel's configured preset, defaulting to STRATEGIC_OVERVIEW when the block
     * entity, its settings or the preset are null.
     */
    private static StatsDisplaySettings.BattleBoardPreset resolveBattleBoardPreset(StatsDisplayPanelBE be) {
        StatsDisplaySettings.BattleBoardPreset preset =
                be != null && be.getSettings() != null && be.getSettings().getBattleBoardPreset() != null
                        ? be.getSettings().getBattleBoardPreset()
                        : StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
        if (be == null) {
            return preset;
        }
        // Panels of two blocks or fewer only have room for the overview layout.
        if (Math.max(1, be.getMultiblockWidth()) * Math.max(1, be.getMultiblockHeight()) <= 2
                && preset != StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW) {
            return StatsDisplaySettings.BattleBoardPreset.STRATEGIC_OVERVIEW;
        }
        return preset;
    }

    /**
     * STRATEGIC_OVERVIEW and any other unlisted preset fall through to the generic title.
     */
    private static String battleBoardTitle(StatsDisplaySettings.BattleBoardPreset preset) {
        return switch (preset) {
            case WEAPONS_BOARD -> "WEAPONS BOARD";
            case DAMAGE_TRENDS -> "INTEGRITY TRENDS";
            case CARGO_AND_SYSTEMS -> "CARGO + SYSTEMS";
            default -> "BATTLE BOARD";
        };
    }

    /**
     * A null readout, null category or null category array yields a zeroed summary, with HULL
     * substituted when the category itself is null.
     */
    private static BattleCategorySummary findBattleCategory(BattleReadout readout, DamageObserverSettings.ObserverCategory category) {
        if (readout == null || category == null || readout.categories() == null) {
            return new BattleCategorySummary(category != null ? category : DamageObserverSettings.ObserverCategory.HULL,
                    0, 0.0D, 0, 0, 0.0f, 0, 0);
        }
        for (BattleCategorySummary summary : readout.categories()) {
            if (summary.category() == category) {
                return summary;
            }
        }
        // A category with no observers also gets a zeroed summary rather than null.
        return new BattleCategorySummary(category, 0, 0.0D, 0, 0, 0.0f, 0, 0);
    }

    /**
     * Row-major grid order gives INTEGRITY/OBS on top, BREACH/REBUILD in the middle and
     * CARGO/WEAPONS at the bottom. Link-wide totals are used here, not any single observer.
     */
    private static BattleMetricCardSpec[] battleOverviewCards(BattleReadout readout, DisplayTheme theme) {
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("INTEGRITY", battlePercentShort(readout.link().getOverallHealthPercent()),
                        battleHealthColor(readout.link().getOverallHealthPercent(), readout.link().getTotalMissingBlocks())),
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getObserverCount()), theme.accent),
                new BattleMetricCardSpec("BREACH", Integer.toString(readout.link().getTotalMissingBlocks()),
                        readout.link().getTotalMissingBlocks() > 0 ? DANGER_RED : SAFE_ORANGE),
                new BattleMetricCardSpec("REBUILD", Integer.toString(readout.link().getTotalNewBlocks()),
                        readout.link().getTotalNewBlocks() > 0 ? ALERT_AMBER : theme.dim),
                new BattleMetricCardSpec("CARGO", readout.cargoFillPercent() > 0.0f ? battlePercentShort(readout.cargoFillPercent()) : "--",
                        battleCargoColor(readout.cargoFillPercent())),
                new BattleMetricCardSpec("WEAPONS", readout.link().getWeaponObserverCount() > 0
                        ? (readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        battleWeaponSummaryColor(readout))
        };
    }

    /**
     * Describes the single prioritised weapon observer. With none, an empty weapon snapshot still
     * supplies the colors while every value reads "--".
     */
    private static BattleMetricCardSpec[] battleWeaponFocusCards(BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot weaponObserver = readout.weaponObserver();
        BattleWeaponSnapshot weapon = weaponObserver != null ? weaponObserver.weapon() : BattleWeaponSnapshot.empty();
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("READY", weaponObserver != null ? weapon.readiness() : "--", battleWeaponColor(weapon)),
                new BattleMetricCardSpec("LOAD", weaponObserver != null ? weapon.loadedState() : "--", battleWeaponLoadColor(weapon)),
                new BattleMetricCardSpec("AMMO", weaponObserver != null ? battleAmmoText(weapon) : "--", battleAmmoColor(weapon)),
                new BattleMetricCardSpec("RPM", weaponObserver != null && weapon.fireRateRpm() > 0 ? (weapon.fireRateRpm() + "RPM") : "--",
                        weaponObserver != null && weapon.fireRateRpm() > 0 ? theme.accent : theme.dim),
                new BattleMetricCardSpec("INTEGRITY", weaponObserver != null ? battlePercentShort(weaponObserver.healthPercent()) : "--",
                        weaponObserver != null ? battleHealthColor(weaponObserver.healthPercent(), weaponObserver.missingBlocks()) : theme.dim),
                new BattleMetricCardSpec("DELTA", weaponObserver != null ? battleDeltaText(weaponObserver) : "--",
                        weaponObserver != null && weaponObserver.missingBlocks() > 0 ? DANGER_RED
                                : (weaponObserver != null && weaponObserver.newBlocks() > 0 ? ALERT_AMBER : theme.dim))
        };
    }

    /**
     * Fleet-wide weapon counts followed by POWER, CONTROL and HULL integrity. Categories without
     * observers show the formatting of a zeroed summary.
     */
    private static BattleMetricCardSpec[] battleWeaponSummaryCards(BattleReadout readout, DisplayTheme theme) {
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getWeaponObserverCount()), theme.accent),
                new BattleMetricCardSpec("READY", readout.link().getWeaponObserverCount() > 0
                        ? (readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        battleWeaponSummaryColor(readout)),
                new BattleMetricCardSpec("LOADED", readout.link().getWeaponObserverCount() > 0
                        ? (readout.loadedWeaponCount() + "/" + readout.link().getWeaponObserverCount()) : "--",
                        readout.loadedWeaponCount() > 0 ? POWER_ON : themeNeutral()),
                new BattleMetricCardSpec("POWER", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER), theme)),
                new BattleMetricCardSpec("CONTROL", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL), theme)),
                new BattleMetricCardSpec("HULL", battleCategoryPercent(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL)),
                        battleCategoryColor(findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL), theme))
        };
    }

    /**
     * Damage-oriented cards: link-wide integrity and block deltas, the focus observer's category
     * as the hotspot, the current alert and how stale the data is.
     */
    private static BattleMetricCardSpec[] battleDamageCards(BattleReadout readout, DisplayTheme theme) {
        BattleObserverSnapshot focus = readout.focusObserver();
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("INTEGRITY", battlePercentShort(readout.link().getOverallHealthPercent()),
                        battleHealthColor(readout.link().getOverallHealthPercent(), readout.link().getTotalMissingBlocks())),
                new BattleMetricCardSpec("BREACH", Integer.toString(readout.link().getTotalMissingBlocks()),
                        readout.link().getTotalMissingBlocks() > 0 ? DANGER_RED : SAFE_ORANGE),
                new BattleMetricCardSpec("REBUILD", Integer.toString(readout.link().getTotalNewBlocks()),
                        readout.link().getTotalNewBlocks() > 0 ? ALERT_AMBER : theme.dim),
                new BattleMetricCardSpec("HOTSPOT", focus != null ? focus.category().name() : "--",
                        focus != null ? battleHealthColor(focus.healthPercent(), focus.missingBlocks()) : theme.dim),
                new BattleMetricCardSpec("ALERT", readout.state().shortLabel, readout.state().color),
                new BattleMetricCardSpec("FRESH", battleFreshnessShort(readout.freshnessTicks()),
                        readout.freshnessTicks() <= 40L ? theme.accent : ALERT_AMBER)
        };
    }

    /**
     * Builds the six summary cards in fixed display order from category summaries looked up in the
     * readout.
     */
    private static BattleMetricCardSpec[] battleSystemCards(BattleReadout readout, DisplayTheme theme) {
        BattleCategorySummary power = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER);
        BattleCategorySummary control = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL);
        BattleCategorySummary lift = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.LIFT);
        BattleCategorySummary cargo = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CARGO);
        BattleCategorySummary hull = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.HULL);
        // The CARGO card prefers the readout-wide cargo fill; when that is zero it shows the cargo
        // category's averaged health percent instead, and it colors the card by that category's
        // cargo fill.
        return new BattleMetricCardSpec[]{
                new BattleMetricCardSpec("CARGO", readout.cargoFillPercent() > 0.0F
                        ? battlePercentShort(readout.cargoFillPercent())
                        : battleCategoryPercent(cargo),
                        battleCargoColor(readout.cargoFillPercent() > 0.0F ? readout.cargoFillPercent() : cargo.cargoFillPercent())),
                new BattleMetricCardSpec("POWER", battleCategoryPercent(power), battleCategoryColor(power, theme)),
                new BattleMetricCardSpec("CONTROL", battleCategoryPercent(control), battleCategoryColor(control, theme)),
                new BattleMetricCardSpec("LIFT", battleCategoryPercent(lift), battleCategoryColor(lift, theme)),
                new BattleMetricCardSpec("HULL", battleCategoryPercent(hull), battleCategoryColor(hull, theme)),
                new BattleMetricCardSpec("OBS", Integer.toString(readout.link().getObserverCount()), theme.accent)
        };
    }

    /**
     * Resolves a selection to its source position, using BlockPos.ZERO when the selection has
     * none, then delegates to the position-based lookup.
     */
    private static StatsDisplayPanelBE.BattleScreenLink findBattleScreenLink(StatsDisplayPanelBE be,
                                                                            SourceSelection selection) {
        if (be == null || selection == null) {
            return null;
        }
        return findBattleScreenLink(be, selection.sourcePos != null ? selection.sourcePos : BlockPos.ZERO);
    }

    /**
     * Scans the panel's battle links for one whose source position equals the expected one; if
     * none matches, it returns the first non-null link, and null only when the panel has no
     * non-null links.
     */
    private static StatsDisplayPanelBE.BattleScreenLink findBattleScreenLink(StatsDisplayPanelBE be,
                                                                            BlockPos sourcePos) {
        if (be == null) {
            return null;
        }
        BlockPos expected = sourcePos != null ? sourcePos : BlockPos.ZERO;
        StatsDisplayPanelBE.BattleScreenLink fallback = null;
        for (StatsDisplayPanelBE.BattleScreenLink link : be.getBattleScreenLinks()) {
            if (link == null) {
                continue;
            }
            // Remembering the first non-null link means a panel with a single link still resolves
            // even if its source position has changed.
            if (fallback == null) {
                fallback = link;
            }
            if (expected.equals(link.getSourcePos())) {
                return link;
            }
        }
        return fallback;
    }

    /**
     * Picks the observer to highlight: a damaged weapon observer if any has a positive risk score,
     * otherwise the observer with the heaviest overall damage.
     */
    private static BattleObserverSnapshot priorityBattleObserver(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return null;
        }

        BattleObserverSnapshot highestRiskWeapon = null;
        int bestWeaponScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            // Only observers in the WEAPONS category with a detected weapon enter this first pass;
            // list elements are dereferenced, so they must be non-null.
            if (!observer.weapon().detected() || observer.category() != DamageObserverSettings.ObserverCategory.WEAPONS) {
                continue;
            }
            int weaponScore = battleWeaponRiskScore(observer);
            // Ties on score go to the observer with lower health, so two equally damaged guns
            // resolve toward the weaker one.
            if (highestRiskWeapon == null || weaponScore > bestWeaponScore
                    || (weaponScore == bestWeaponScore && observer.healthPercent() < highestRiskWeapon.healthPercent())) {
                highestRiskWeapon = observer;
                bestWeaponScore = weaponScore;
            }
        }
        // A best score of zero means every weapon is intact and ready, so the highlight falls
        // through to general damage instead.
        if (highestRiskWeapon != null && bestWeaponScore > 0) {
            return highestRiskWeapon;
        }

        // Ties keep the earliest observer because only a strictly greater score replaces the
        // current focus.
        BattleObserverSnapshot focus = null;
        int bestScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            // A missing block weighs four times an added block, and lost health counts one point
            // per percent; for example 3 missing, 2 new and 72.4% health give 12 + 2 + round(27.6)
            // = 42.
            int score = observer.missingBlocks() * 4 + observer.newBlocks() + (int) Math.round(100.0D - observer.healthPercent());
            if (focus == null || score > bestScore) {
                focus = observer;
                bestScore = score;
            }
        }
        return focus;
    }

    /**
     * Same ranking as the weapon pass above, but any observer with a detected weapon counts
     * regardless of category, and the result is returned even when its score is zero.
     */
    private static BattleObserverSnapshot priorityWeaponObserver(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return null;
        }
        BattleObserverSnapshot weapon = null;
        int bestScore = Integer.MIN_VALUE;
        for (BattleObserverSnapshot observer : observers) {
            if (!observer.weapon().detected()) {
                continue;
            }
            int score = battleWeaponRiskScore(observer);
            if (weapon == null || score > bestScore || (score == bestScore && observer.healthPercent() < weapon.healthPercent())) {
                weapon = observer;
                bestScore = score;
            }
        }
        return weapon;
    }

    /**
     * Produces one summary per enum constant, indexed in declaration order, so categories with no
     * observers still get an entry with zero counts.
     */
    private static BattleCategorySummary[] buildBattleCategorySummaries(List<BattleObserverSnapshot> observers) {
        DamageObserverSettings.ObserverCategory[] categories = DamageObserverSettings.ObserverCategory.values();
        BattleCategorySummary[] out = new BattleCategorySummary[categories.length];
        for (int i = 0; i < categories.length; i++) {
            out[i] = summarizeBattleCategory(categories[i], observers);
        }
        return out;
    }

    /**
     * Aggregates all observers of one category: health is averaged over matching observers, block
     * counts are summed, and cargo fill is averaged only over observers that report some fill.
     */
    private static BattleCategorySummary summarizeBattleCategory(DamageObserverSettings.ObserverCategory category,
                                                                 List<BattleObserverSnapshot> observers) {
        int count = 0;
        double healthSum = 0.0D;
        int missingBlocks = 0;
        int newBlocks = 0;
        double cargoSum = 0.0D;
        int cargoCount = 0;
        int weaponObservers = 0;
        int readyWeapons = 0;

        if (observers != null) {
            for (BattleObserverSnapshot observer : observers) {
                if (observer.category() != category) {
                    continue;
                }
                count++;
                healthSum += observer.healthPercent();
                missingBlocks += observer.missingBlocks();
                newBlocks += observer.newBlocks();

                if (observer.weapon().detected()) {
                    weaponObservers++;
                    // A weapon counts as ready only when it has no missing weapon blocks and its
                    // readiness string is exactly READY; countReadyWeapons applies the same rule
                    // across every category.
                    if (observer.weapon().missingBlocks() == 0 && "READY".equals(observer.weapon().readiness())) {
                        readyWeapons++;
                    }
                }
                // Observers with zero cargo fill are left out of the average so that empty or
                // cargo-less observers do not pull the category figure down.
                float cargo = computeObserverCargoFillPercent(observer);
                if (cargo > 0.0F) {
                    cargoSum += cargo;
                    cargoCount++;
                }
            }
        }

        // A category with no observers reports 0 health, which battleCategoryPercent and
        // battleCategoryColor treat as no link rather than as destroyed.
        return new BattleCategorySummary(category, count, count > 0 ? healthSum / count : 0.0D,
                missingBlocks, newBlocks, cargoCount > 0 ? (float) (cargoSum / cargoCount) : 0.0F,
                weaponObservers, readyWeapons);
    }

    /**
     * Averages the per-observer fill across all categories, skipping observers with no positive
     * fill; returns 0 for a null or empty list.
     */
    private static float computeBattleCargoFillPercent(List<BattleObserverSnapshot> observers) {
        if (observers == null || observers.isEmpty()) {
            return 0.0F;
        }

        double fill = 0.0D;
        int count = 0;
        for (BattleObserverSnapshot observer : observers) {
            float observerFill = computeObserverCargoFillPercent(observer);
            if (observerFill <= 0.0F) {
                continue;
            }
            fill += observerFill;
            count++;
        }

        return count > 0 ? (float) (fill / count) : 0.0F;
    }

    /**
     * Averages the percentages of whichever storage kinds have a positive capacity; for example 50
     * of 200 items and 1000 of 1000 fluid with no energy gives (25 + 100) / 2 = 62.5.
     */
    private static float computeObserverCargoFillPercent(BattleObserverSnapshot observer) {
        if (observer == null) {
            return 0.0F;
        }
        double fill = 0.0D;
        int count = 0;
        if (observer.cargoItemCapacity() > 0L) {
            // Each ratio is clamped to 0–100, so overfilled or negative readings cannot push the
            // average out of range; a zero capacity skips the kind and avoids division by zero.
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoItems() * 100.0D) / observer.cargoItemCapacity()));
            count++;
        }
        if (observer.cargoFluidCapacity() > 0L) {
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoFluidAmount() * 100.0D) / observer.cargoFluidCapacity()));
            count++;
        }
        if (observer.cargoEnergyCapacity() > 0L) {
            fill += Math.max(0.0D, Math.min(100.0D, (observer.cargoEnergyStored() * 100.0D) / observer.cargoEnergyCapacity()));
            count++;
        }
        return count > 0 ? (float) (fill / count) : 0.0F;
    }

    private static int countReadyWeapons(List<BattleObserverSnapshot> observers) {
        int ready = 0;
        if (observers == null) {
            return 0;
        }
        for (BattleObserverSnapshot observer : observers) {
            if (observer.weapon().detected()
                    && observer.weapon().missingBlocks() == 0
                    && "READY".equals(observer.weapon().readiness())) {
                ready++;
            }
        }
        return ready;
    }

    /**
     * A weapon counts as loaded only on the exact state string LOADED, independent of readiness or
     * missing blocks.
     */
    private static int countLoadedWeapons(List<BattleObserverSnapshot> observers) {
        int loaded = 0;
        if (observers == null) {
            return 0;
        }
        for (BattleObserverSnapshot observer : observers) {
            if (observer.weapon().detected() && "LOADED".equals(observer.weapon().loadedState())) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * The ready count is shown only when the link has weapon observers; the link itself must be
     * non-null.
     */
    private static String buildBattleHeaderRight(StatsDisplayPanelBE.BattleScreenLink link, int readyWeapons) {
        if (link.getWeaponObserverCount() > 0) {
            return link.getObserverCount() + " OBS / " + readyWeapons + " READY";
        }
        return link.getObserverCount() + " OBS";
    }

    private static String battleHeroLine(BattleReadout readout) {
        if (readout == null) {
            return "Awaiting battle observers";
        }
        return battleFocusLine(readout.focusObserver(), readout.weaponObserver());
    }

    /**
     * The ready and loaded counts come from the readout, while the denominator comes from the
     * link's own weapon observer count, so the two can differ if the link's count is out of step
     * with the snapshots.
     */
    private static String battleWeaponsLine(BattleReadout readout) {
        if (readout.link().getWeaponObserverCount() <= 0) {
            return "No weapon channels linked";
        }
        return readout.readyWeaponCount() + "/" + readout.link().getWeaponObserverCount()
                + " ready \u2022 " + readout.loadedWeaponCount() + " loaded";
    }

    private static String battleDamageHeroLine(BattleReadout readout) {
        return readout.link().getTotalMissingBlocks() + " lost \u2022 +"
                + readout.link().getTotalNewBlocks() + " added \u2022 "
                + readout.link().getObserverCount() + " observers";
    }

    /**
     * Cargo shows -- when no observer reports fill; power and control show -- when their category
     * has no observers.
     */
    private static String battleSystemsLine(BattleReadout readout) {
        BattleCategorySummary power = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.POWER);
        BattleCategorySummary control = findBattleCategory(readout, DamageObserverSettings.ObserverCategory.CONTROL);
        return "Cargo " + (readout.cargoFillPercent() > 0.0F ? battlePercentShort(readout.cargoFillPercent()) : "--")
                + " \u2022 Power " + battleCategoryPercent(power)
                + " \u2022 Control " + battleCategoryPercent(control);
    }

    /**
     * A weapon with a positive risk score takes precedence over the general focus; a weapon with
     * zero risk is ignored here.
     */
    private static String battleFocusLine(BattleObserverSnapshot focus, BattleObserverSnapshot weaponFocus) {
        if (weaponFocus != null && battleWeaponRiskScore(weaponFocus) > 0) {
            return "Weapon alert: " + battleObserverName(weaponFocus);
        }
        if (focus == null) {
            return "Awaiting live observers";
        }
        return "Focus: " + battleObserverName(focus);
    }

    /**
     * Ticks are converted to whole seconds by integer division by 20, so 130 stale ticks become 6
     * seconds; up to 10 ticks reads as live and up to 80 shows the raw tick count.
     */
    private static String battleFreshnessText(long staleTicks) {
        if (staleTicks <= 10L) {
            return "Link live";
        }
        if (staleTicks <= 80L) {
            return "Fresh " + staleTicks + "t";
        }
        return "Stale " + formatDurationCompact((int) (staleTicks / 20L));
    }

    /**
     * Spans the gaps between samples rather than the samples themselves; for example 13 samples at
     * a 10-tick interval give 12 × 10 / 20 = 6 seconds, and fewer than two samples give an empty
     * string.
     */
    private static String battleTrendWindow(StatsDisplayPanelBE.DataChannel channel) {
        if (channel == null || channel.getStore().getSampleCount() < 2) {
            return "";
        }
        int samples = Math.max(0, channel.getStore().getSampleCount() - 1);
        // The interval is floored at 1 tick so a zero or negative setting still yields a
        // nonnegative span.
        int seconds = samples * Math.max(1, channel.getStore().getSampleIntervalTicks()) / 20;
        return formatDurationCompact(seconds);
    }

    /**
     * Checks run in order: no link, then the weapon ready ratio, then cargo hold fill, then block
     * changes; only the first matching case is shown.
     */
    private static String battleCategoryDetail(BattleCategorySummary summary) {
        if (summary.observerCount() <= 0) {
            return "No link";
        }
        if (summary.category() == DamageObserverSettings.ObserverCategory.WEAPONS && summary.weaponObservers() > 0) {
            return summary.readyWeapons() + "/" + summary.weaponObservers() + " ready";
        }
        if (summary.category() == DamageObserverSettings.ObserverCategory.CARGO && summary.cargoFillPercent() > 0.0F) {
            return battlePercentShort(summary.cargoFillPercent()) + " hold";
        }
        if (summary.missingBlocks() <= 0 && summary.newBlocks() <= 0) {
            return "Stable";
        }
        return "M" + summary.missingBlocks() + " / +" + summary.newBlocks();
    }

    /**
     * Falls back to the category display name when the observer's name is null or blank.
     */
    private static String battleObserverName(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "";
        }
        String name = observer.name();
        return name != null && !name.isBlank() ? name : observer.category().getDisplayName();
    }

    /**
     * Chooses the first usable label: the weapon's display name, then its kind unless that is
     * NONE, then the observer name.
     */
    private static String battleWeaponHeader(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "";
        }
        BattleWeaponSnapshot weapon = observer.weapon();
        if (weapon.displayName() != null && !weapon.displayName().isBlank()) {
            return weapon.displayName();
        }
        if (weapon.kind() != null && !weapon.kind().isBlank() && !"NONE".equals(weapon.kind())) {
            return weapon.kind();
        }
        return battleObserverName(observer);
    }

    private static String battleDeltaText(BattleObserverSnapshot observer) {
        if (observer == null) {
            return "--";
        }
        if (observer.missingBlocks() <= 0 && observer.newBlocks() <= 0) {
            return "STABLE";
        }
        return "M" + observer.missingBlocks() + "/+" + observer.newBlocks();
    }

    /**
     * Rounds half up through Math.round, so 62.5 shows as 63%.
     */
    private static String battlePercentShort(double percent) {
        return Math.round(percent) + "%";
    }

    private static String battleCategoryPercent(BattleCategorySummary summary) {
        return summary == null || summary.observerCount() <= 0 ? "--" : battlePercentShort(summary.healthPercent());
    }

    /**
     * Compact form for tight layouts, with tighter thresholds than battleFreshnessText: up to 5
     * ticks is LIVE, and up to 40 ticks shows the tick count.
     */
    private static String battleFreshnessShort(long staleTicks) {
        if (staleTicks <= 5L) {
            return "LIVE";
        }
        if (staleTicks <= 40L) {
            return staleTicks + "t";
        }
        return formatDurationCompact((int) (staleTicks / 20L));
    }

    /**
     * Conditions are tested in priority order and the first one that holds wins, so a link at 35%
     * health is CRITICAL even when its weapons are also offline.
     */
    private static StateInfo describeBattleState(StatsDisplayPanelBE.BattleScreenLink link,
                                                 long staleTicks,
                                                 int readyWeapons,
                                                 int loadedWeapons) {
        if (link.getObserverCount() <= 0) {
            return new StateInfo("NO FEED", "WAIT", ALERT_AMBER);
        }
        if (staleTicks > 80L) {
            return new StateInfo("STALE LINK", "STALE", ALERT_AMBER);
        }
        if (link.getOverallHealthPercent() <= 40.0D || link.getTotalMissingBlocks() >= 20) {
            return new StateInfo("CRITICAL", "ALERT", DANGER_RED);
        }
        // WEAPON OFFLINE needs every linked weapon to be neither ready nor loaded; one loaded gun
        // is enough to avoid it.
        if (link.getWeaponObserverCount() > 0 && readyWeapons <= 0 && loadedWeapons <= 0) {
            return new StateInfo("WEAPON OFFLINE", "ARM", DANGER_RED);
        }
        // The health test is written as a negated less-than, so a NaN health also passes; with no
        // weapon observers, the ready comparison is 0 >= 0 and always holds.
        if (link.getTotalMissingBlocks() <= 0 && link.getTotalNewBlocks() <= 0
                && !(link.getOverallHealthPercent() < 80.0D) && readyWeapons >= link.getWeaponObserverCount()) {
            return new StateInfo("STABLE", "LIVE", SAFE_ORANGE);
        }
        return new StateInfo("WATCH", "WARN", ALERT_AMBER);
    }

    private static int battleCategoryColor(BattleCategorySummary summary, DisplayTheme theme) {
        if (summary.observerCount() <= 0) {
            return theme.dim;
        }
        return battleHealthColor(summary.healthPercent(), summary.missingBlocks());
    }

    /**
     * Three tiers that also consider block losses: any missing block drops a fully healthy reading
     * to the middle tier, and 20 or more missing blocks forces the worst tier.
     */
    private static int battleHealthColor(double healthPercent, int missingBlocks) {
        if (healthPercent <= 40.0D || missingBlocks >= 20) {
            return DANGER_RED;
        }
        if (healthPercent <= 75.0D || missingBlocks > 0) {
            return ALERT_AMBER;
        }
        return SAFE_ORANGE;
    }

    /**
     * Low fill is treated as worse: below 25% is the worst tier, below 60% is the middle tier, and
     * zero or negative uses the neutral theme color.
     */
    private static int battleCargoColor(float fillPercent) {
        if (fillPercent <= 0.0F) {
            return themeNeutral();
        }
        if (fillPercent < 25.0F) {
            return DANGER_RED;
        }
        if (fillPercent < 60.0F) {
            return ALERT_AMBER;
        }
        return SAFE_ORANGE;
    }

    /**
     * Full readiness gets the top tier, no ready or loaded guns gets the worst tier, and partial
     * readiness gets the middle tier.
     */
    private static int battleWeaponSummaryColor(BattleReadout readout) {
        if (readout.link().getWeaponObserverCount() <= 0) {
            return themeNeutral();
        }
        if (readout.readyWeaponCount() >= readout.link().getWeaponObserverCount()) {
            return SAFE_ORANGE;
        }
        if (readout.readyWeaponCount() <= 0 && readout.loadedWeaponCount() <= 0) {
            return DANGER_RED;
        }
        return ALERT_AMBER;
    }

    // Higher scores mean the weapon needs attention more urgently.
    private static int battleWeaponRiskScore(BattleObserverSnapshot observer) {
        if (observer == null || !observer.weapon().detected()) {
            return 0;
        }
        BattleWeaponSnapshot weapon = observer.weapon();
        // Breech losses weigh most, then barrel and mount, then loader. For example, 1 barrel, 2
        // loader, 3 weapon and 4 observer missing blocks give 18 + 16 + 15 + 12 = 61. DAMAGED
        // readiness adds 28 and an EMPTY state adds 3, for a total of 92.
        int score = weapon.missingBarrelBlocks() * 18
                + weapon.missingBreechBlocks() * 22
                + weapon.missingMountBlocks() * 18
                + weapon.missingLoaderBlocks() * 8
                + weapon.missingBlocks() * 5
                + observer.missingBlocks() * 3;
        // Any readiness other than the four listed adds nothing, so READY weapons are scored only
        // on missing blocks and load state.
        score += switch (weapon.readiness()) {
            case "OFFLINE" -> 36;
            case "DAMAGED" -> 28;
            case "LOADING" -> 8;
            case "UNKNOWN" -> 4;
            default -> 0;
        };
        if ("EMPTY".equals(weapon.loadedState())) {
            score += 3;
        }
        return score;
    }

    /**
     * Unrecognized readiness strings fall back to the neutral theme color.
     */
    private static int battleWeaponColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        return switch (weapon.readiness()) {
            case "READY" -> SAFE_ORANGE;
            case "LOADING", "UNKNOWN" -> ALERT_AMBER;
            case "DAMAGED", "OFFLINE" -> DANGER_RED;
            default -> themeNeutral();
        };
    }

    /**
     * EMPTY and UNKNOWN share the neutral color, while unrecognized states get a separate fixed
     * fallback color.
     */
    private static int battleWeaponLoadColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        return switch (weapon.loadedState()) {
            case "LOADED" -> POWER_ON;
            case "LOADING" -> ALERT_AMBER;
            case "EMPTY", "UNKNOWN" -> themeNeutral();
            default -> POWER_OFF;
        };
    }

    /**
     * Checks run in order of supply: creative ammo first, then any rounds or a loaded state, then
     * containers alone, then neutral.
     */
    private static int battleAmmoColor(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return themeNeutral();
        }
        if (weapon.ammoCreative()) {
            return SAFE_ORANGE;
        }
        if (weapon.ammoRounds() > 0 || "LOADED".equals(weapon.loadedState())) {
            return POWER_ON;
        }
        if (weapon.ammoContainers() > 0) {
            return ALERT_AMBER;
        }
        return themeNeutral();
    }

    /**
     * A known capacity shows rounds over capacity, such as 3/8. Without a capacity, a loaded
     * weapon shows HOT before a bare round count is considered. With nothing known it shows --.
     */
    private static String battleAmmoText(BattleWeaponSnapshot weapon) {
        if (weapon == null) {
            return "--";
        }
        if (weapon.ammoCreative()) {
            return "INF";
        }
        if (weapon.ammoCapacity() > 0) {
            return weapon.ammoRounds() + "/" + weapon.ammoCapacity();
        }
        if ("LOADED".equals(weapon.loadedState())) {
            return "HOT";
        }
        if (weapon.ammoRounds() > 0) {
            return Integer.toString(weapon.ammoRounds());
        }
        return "--";
    }

    /**
     * Draws the chrome first so the two centered lines land on top of it.
     */
    private static void renderUnsupportedTexture(NativeImage image, DisplayTheme theme, String title) {
        drawTextureChrome(image, theme);
        // Panels at least 300 pixels wide use double-size text for the heading. The heading sits
        // above the vertical center by its own height plus 3 pixels. The title sits 4 pixels below
        // the center at scale 1.
        int scale = image.getWidth() >= 300 ? 2 : 1;
        BitmapFont.drawCentered(image, "SPECIALIZED MODE",
                0, image.getHeight() / 2 - BitmapFont.textHeight(scale) - 3, image.getWidth(), theme.text, scale);
        BitmapFont.drawCentered(image, title, 0, image.getHeight() / 2 + 4,
                image.getWidth(), theme.dim, 1);
    }

    /**
     * Draws the panel frame, then two centred lines around the vertical middle. The fixed heading
     * sits one line height plus 2 above the middle, and the title sits 4 below it, so the pair
     * straddles the centre.
     */
    private static void drawUnsupportedGui(GuiGraphics graphics, Font font, int x, int y, int width, int height, DisplayTheme theme, String title) {
        drawGuiChrome(graphics, x, y, width, height, theme);
        graphics.drawCenteredString(font, "SPECIALIZED MODE", x + width / 2, y + height / 2 - font.lineHeight - 2, theme.text);
        graphics.drawCenteredString(font, title, x + width / 2, y + height / 2 + 4, theme.dim);
    }

    /**
     * Thresholds are tested from highest to lowest, so each band is a lower bound. For example,
     * stress 90 without the overstressed flag gives NEAR LIMIT, and 100 or more always gives
     * OVERSTRESSED.
     */
    private static StateInfo describeStressState(float stress, boolean overstressed) {
        if (overstressed || stress >= 100f) return new StateInfo("OVERSTRESSED", "CRITICAL", DANGER_RED);
        if (stress >= 85f) return new StateInfo("NEAR LIMIT", "LIMIT", DANGER_RED);
        if (stress >= 60f) return new StateInfo("HIGH LOAD", "HIGH", ALERT_AMBER);
        return new StateInfo("HEALTHY", "STABLE", SAFE_ORANGE);
    }

    /**
     * Superheated wins over infinite fuel. Burning is detected either from remaining burn or from
     * a speed magnitude above 0.01, so a spinning engine at 0 burn still reads BURNING.
     */
    private static StateInfo describePortableEngineState(float burn, boolean infinite, boolean superheated, float speed) {
        if (superheated) return new StateInfo("SUPERHEATED", "SUPER", DANGER_RED);
        if (infinite) return new StateInfo("INFINITE", "INF", SAFE_ORANGE);
        if (burn > 0f || Math.abs(speed) > 0.01f) return new StateInfo("BURNING", "LIVE", ALERT_AMBER);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * A redstone stop outranks fuel, and fuel outranks activity. A running engine with fuel 0
     * therefore shows NO FUEL, and fuel 15 shows LOW FUEL even while generating.
     */
    private static StateInfo describeDieselEngineState(boolean running, boolean armed, boolean hasFuelSource, boolean redstoneStopped, float fuel, float speed) {
        if (redstoneStopped) return new StateInfo("REDSTONE STOP", "STOP", DANGER_RED);
        if (!hasFuelSource || fuel <= 0f) return new StateInfo("NO FUEL", "FUEL", DANGER_RED);
        if (fuel < 20f) return new StateInfo("LOW FUEL", "LOW", ALERT_AMBER);
        if (running || Math.abs(speed) > 0.01f) return new StateInfo("GENERATING", "LIVE", SAFE_ORANGE);
        if (armed) return new StateInfo("ARMED", "READY", ALERT_AMBER);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * The process is chosen by exact name match. The two named machines get their own rules, and
     * every other name falls to the generic busy/stored checks.
     */
    private static StateInfo describeDieselProcessState(String processName, boolean busy, float stored, float heat, float oilRemaining, float reserve) {
        if ("Oil Pumpjack".equals(processName)) {
            if (oilRemaining > 0f && busy) return new StateInfo("PUMPING", "FLOW", SAFE_ORANGE);
            if (oilRemaining > 0f) return new StateInfo("PRIMED", "OIL", ALERT_AMBER);
            return new StateInfo("DRY", "DRY", themeNeutral());
        }
        // For the burner, any heat means BURNING regardless of stored fuel; otherwise either
        // stored or reserve fuel counts as READY.
        if ("Diesel Burner".equals(processName)) {
            if (heat > 0f) return new StateInfo("BURNING", "HEAT", SAFE_ORANGE);
            if (stored > 0f || reserve > 0f) return new StateInfo("READY", "FUEL", ALERT_AMBER);
            return new StateInfo("EMPTY", "EMPTY", themeNeutral());
        }
        // busy is checked before the heat test, so a busy tower never shows NEEDS HEAT. That state
        // applies only to the tower name with stored input and heat at or below 0.
        if (busy) return new StateInfo("PROCESSING", "FLOW", SAFE_ORANGE);
        if (stored > 0f && heat <= 0f && "Diesel Distillation Tower".equals(processName)) {
            return new StateInfo("NEEDS HEAT", "HEAT", ALERT_AMBER);
        }
        if (stored > 0f) return new StateInfo("STORED", "HOLD", SAFE_ORANGE);
        return new StateInfo("EMPTY", "EMPTY", themeNeutral());
    }

    /**
     * Treated as still when horizontal speed is at most 0.01 and axis speed magnitude is at most
     * 0.01. A redstone drive magnitude above 0.5 while still reads as HELD.
     */
    private static StateInfo describeVelocityState(float axisVelocity, float horizontalVelocity, float signedRedstone) {
        // NaN compares false with every value, so without this substitution a NaN horizontal speed
        // would always skip the still branch.
        float sanitizedHorizontal = Float.isNaN(horizontalVelocity) ? 0f : horizontalVelocity;
        if (sanitizedHorizontal <= 0.01f && Math.abs(axisVelocity) <= 0.01f) {
            return new StateInfo(Math.abs(signedRedstone) > 0.5f ? "HELD" : "STILL", "STILL", themeNeutral());
        }
        // Axis speed and redstone sign both pick the direction, and forward is tested first. For
        // example, axis 0.03 with horizontal 2 and no redstone matches neither direction and
        // becomes LATERAL.
        if (axisVelocity > 0.05f || signedRedstone > 0.5f) return new StateInfo("FORWARD", "FWD", SAFE_ORANGE);
        if (axisVelocity < -0.05f || signedRedstone < -0.5f) return new StateInfo("REVERSE", "REV", ALERT_AMBER);
        return new StateInfo("LATERAL", "LAT", ALERT_AMBER);
    }

    /**
     * Uses the larger absolute tilt. For example, pitch 10 and roll -30 give 30, which is
     * TRACKING; 45 or more is HARD BANK.
     */
    private static StateInfo describeGimbalState(float pitch, float roll) {
        float maxTilt = Math.max(Math.abs(pitch), Math.abs(roll));
        if (maxTilt >= 45f) return new StateInfo("HARD BANK", "BANK", DANGER_RED);
        if (maxTilt >= 20f) return new StateInfo("TRACKING", "TRACK", ALERT_AMBER);
        return new StateInfo("LEVEL", "LEVEL", SAFE_ORANGE);
    }

    /**
     * Bounds are inclusive upper limits. For example, 35 gives THIN AIR, 35.1 gives HIGH ALT, and
     * above 70 gives STABLE.
     */
    private static StateInfo describeAltitudeState(float pressure) {
        if (pressure <= 5f) return new StateInfo("VACUUM", "VAC", DANGER_RED);
        if (pressure <= 35f) return new StateInfo("THIN AIR", "THIN", ALERT_AMBER);
        if (pressure <= 70f) return new StateInfo("HIGH ALT", "HIGH", ALERT_AMBER);
        return new StateInfo("STABLE", "OK", SAFE_ORANGE);
    }

    /**
     * Recognised stateText values decide first; the locked, paired, loaded and extended flags are
     * only consulted when the text matches none of them.
     */
    private static StateInfo describeDockingState(String stateText, boolean powered, boolean paired, boolean loaded, boolean locked, boolean extended) {
        if ("Locked".equalsIgnoreCase(stateText)) return new StateInfo("LOCKED", "LOCK", SAFE_ORANGE);
        if ("Locking".equalsIgnoreCase(stateText)) return new StateInfo("LOCKING", "LOCK", ALERT_AMBER);
        // Unpowered text counts only while powered is false; otherwise evaluation continues to the
        // flag checks.
        if ("Unpowered".equalsIgnoreCase(stateText) && !powered) return new StateInfo("UNPOWERED", "OFF", POWER_OFF);
        if ("Extended".equalsIgnoreCase(stateText)) return new StateInfo("EXTENDED", "SCAN", ALERT_AMBER);
        if (locked) return new StateInfo("LOCKED", "LOCK", SAFE_ORANGE);
        // Paired with a loaded partner reads DOCKED, while paired alone reads LINKED.
        if (paired && loaded) return new StateInfo("DOCKED", "PAIR", SAFE_ORANGE);
        if (paired) return new StateInfo("LINKED", "LINK", ALERT_AMBER);
        if (extended) return new StateInfo("SEARCHING", "SCAN", ALERT_AMBER);
        return new StateInfo("RETRACTED", "RET", themeNeutral());
    }

    /**
     * Power, output and balloon flags are screened first; the fill, target and lift checks apply
     * only once a balloon is present.
     */
    private static StateInfo describeHotAirBurnerState(boolean powered, boolean canOutput, boolean balloonPresent, float outputPct, float balloonFillPct, float balloonTargetPct, float balloonLift) {
        if (!powered && !balloonPresent) return new StateInfo("IDLE", "IDLE", themeNeutral());
        if (powered && !canOutput) return new StateInfo("BLOCKED", "HOLD", ALERT_AMBER);
        if (canOutput && !balloonPresent) return new StateInfo("VENTING", "FLOW", SAFE_ORANGE);
        // The trim threshold is balloonTargetPct minus 2 with a floor of 5. For example, balloonTargetPct 20 needs
        // balloonFillPct 18, and balloonTargetPct 4 needs balloonFillPct 5.
        if (balloonPresent && balloonFillPct >= Math.max(5f, balloonTargetPct - 2f)) return new StateInfo("TRIMMED", "TRIM", SAFE_ORANGE);
        if (balloonPresent && (outputPct >= 60f || balloonLift > 0.01f)) return new StateInfo("LIFTING", "LIFT", SAFE_ORANGE);
        if (balloonPresent) return new StateInfo("BOUND", "BND", ALERT_AMBER);
        return new StateInfo(powered ? "HEATING" : "STANDBY", powered ? "HEAT" : "STBY", powered ? ALERT_AMBER : themeNeutral());
    }

    /**
     * Combines vertical and thrust force margins into one badge, with a magnetic-hold case when
     * neither margin is significant.
     */
    private static StateInfo describeContraptionInfoState(float gravity, float lift, float verticalMargin, float forwardScale, float thrustMargin, float reverseScale, float holdForce, float demand, boolean resolved, boolean thrustEnabled) {
        // When demand and every force magnitude are at or below 0.01, the readout is treated as
        // having no contraption at all.
        if (demand <= 0.01f && Math.max(Math.max(lift, gravity), Math.max(Math.max(forwardScale, reverseScale), holdForce)) <= 0.01f) {
            return new StateInfo("NO CONTRAPTION", "WAIT", themeNeutral());
        }
        if (!resolved) return new StateInfo("UNRESOLVED", "UNRES", ALERT_AMBER);

        // Margins must exceed 12 % of gravity to count, with a floor of 25. For example, gravity
        // 1000 needs 120, and gravity 100 still needs 25.
        float verticalThreshold = Math.max(25f, gravity * 0.12f);
        float thrustScale = Math.max(forwardScale, reverseScale);
        // The thrust threshold uses the larger of forward and reverse scale. For example, 400 and
        // 600 give 90.
        float thrustThreshold = Math.max(25f, thrustScale * 0.15f);
        boolean climbing = verticalMargin >= verticalThreshold;
        boolean sinking = verticalMargin <= -verticalThreshold;
        boolean thrustUp = thrustEnabled && thrustMargin >= thrustThreshold;
        boolean thrustDown = thrustEnabled && thrustMargin <= -thrustThreshold;
        // MAG LOCK needs quiet margins and a hold force of at least 80 % of thrust scale, with a
        // floor of 50. For example, scale 600 needs 480.
        if (!climbing && !sinking && !thrustUp && !thrustDown && holdForce >= Math.max(50f, thrustScale * 0.8f)) {
            return new StateInfo("MAG LOCK", "LOCK", SAFE_ORANGE);
        }
        if (!climbing && !sinking && !thrustUp && !thrustDown) {
            return new StateInfo("TRIMMED", "TRIM", SAFE_ORANGE);
        }

        String verticalLabel = climbing ? "ASCEND" : sinking ? "SINK" : "";
        String verticalShort = climbing ? "ASC" : sinking ? "SNK" : "";
        String thrustLabel = thrustUp ? "THRUST" : thrustDown ? "BRAKE" : "";
        String thrustShort = thrustUp ? "THR" : thrustDown ? "BRK" : "";

        // When both a vertical and a thrust label are present they are joined, as in "ASCEND +
        // THRUST" and the short form "ASC+THR".
        String label;
        if (verticalLabel.isEmpty()) label = thrustLabel;
        else if (thrustLabel.isEmpty()) label = verticalLabel;
        else label = verticalLabel + " + " + thrustLabel;

        String shortLabel;
        if (verticalShort.isEmpty()) shortLabel = thrustShort;
        else if (thrustShort.isEmpty()) shortLabel = verticalShort;
        else shortLabel = verticalShort + "+" + thrustShort;

        // Sinking takes colour precedence over climbing, and a thrust-only state gets the
        // remaining colour.
        int color = sinking ? DANGER_RED : climbing ? SAFE_ORANGE : ALERT_AMBER;
        return new StateInfo(label, shortLabel, color);
    }

    /**
     * Operator flags come first, then live speed; the angle comparisons apply only to a wheel at
     * rest.
     */
    private static StateInfo describeSteeringState(float angle, float targetAngle, float commandAngle, float generatedSpeed, float logicalSpeed, boolean held, boolean inUse) {
        if (held) return new StateInfo("HELD", "HAND", ALERT_AMBER);
        if (inUse) return new StateInfo("RESERVED", "LINK", ALERT_AMBER);
        if (Math.abs(generatedSpeed) > 0.01f || Math.abs(logicalSpeed) > 0.01f) {
            return new StateInfo("TURNING", "LIVE", ALERT_AMBER);
        }
        // A command more than 0.5 away from the target means an order is still pending. An angle
        // more than 1 away from the target means the wheel is still moving toward it.
        if (Math.abs(commandAngle - targetAngle) > 0.5f) return new StateInfo("QUEUED", "QUEUE", ALERT_AMBER);
        if (Math.abs(angle - targetAngle) > 1.0f) return new StateInfo("TRACKING", "TRK", ALERT_AMBER);
        // All three angles within 1 of zero reads CENTERED. For example, angle, target and command
        // all at 30 fall through to SET.
        if (Math.abs(angle) <= 1.0f && Math.abs(targetAngle) <= 1.0f && Math.abs(commandAngle) <= 1.0f) {
            return new StateInfo("CENTERED", "CTR", SAFE_ORANGE);
        }
        return new StateInfo("SET", "SET", SAFE_ORANGE);
    }

    /**
     * A strong hit requires power, a hit, and currentPower of at least 12.
     */
    private static StateInfo describeLaserState(boolean powered, boolean hitPresent, float currentPower) {
        if (powered && hitPresent && currentPower >= 12f) return new StateInfo("STRONG HIT", "LOCK", SAFE_ORANGE);
        if (powered && hitPresent) return new StateInfo("TRACKING", "HIT", SAFE_ORANGE);
        if (powered) return new StateInfo("POWERED", "LIVE", ALERT_AMBER);
        return new StateInfo("CLEAR", "IDLE", themeNeutral());
    }

    /**
     * A hit without power still reads SEEING, so the hit flag is evaluated independently of power.
     */
    private static StateInfo describeOpticalState(boolean powered, boolean hitPresent) {
        if (powered && hitPresent) return new StateInfo("MATCHED", "LOCK", SAFE_ORANGE);
        if (hitPresent) return new StateInfo("SEEING", "VIEW", ALERT_AMBER);
        if (powered) return new StateInfo("POWERED", "ON", ALERT_AMBER);
        return new StateInfo("CLEAR", "CLR", themeNeutral());
    }

    /**
     * A negative distanceDelta means the target is getting nearer. Changes within ±0.25 fall
     * through to the angle checks, and ALIGNED also requires positive alignment.
     */
    private static StateInfo describeNavigationState(boolean hasTarget, float distanceDelta, float relativeAngle, float alignment) {
        if (!hasTarget) return new StateInfo("NO TARGET", "NONE", themeNeutral());
        if (distanceDelta <= -0.25f) return new StateInfo("CLOSING", "IN", SAFE_ORANGE);
        if (distanceDelta >= 0.25f) return new StateInfo("OPENING", "OUT", ALERT_AMBER);
        if (Math.abs(relativeAngle) <= 10f && alignment > 0f) return new StateInfo("ALIGNED", "SET", SAFE_ORANGE);
        // Tracking takes a warmer colour when the target lies more than 90 degrees off the
        // relative heading.
        return new StateInfo("TRACKING", "NAV", Math.abs(relativeAngle) > 90f ? ALERT_AMBER : SAFE_ORANGE);
    }

    /**
     * Both flags give LIVE ENTRY, and either flag alone gives its own state.
     */
    private static StateInfo describeLinkedTypewriterState(boolean armed, boolean buffered) {
        if (armed && buffered) return new StateInfo("LIVE ENTRY", "LIVE", SAFE_ORANGE);
        if (armed) return new StateInfo("READY", "ARMED", ALERT_AMBER);
        if (buffered) return new StateInfo("BUFFERED", "TEXT", SAFE_ORANGE);
        return new StateInfo("IDLE", "IDLE", themeNeutral());
    }

    /**
     * Picks a single badge for the whole deck, and every readout may be null. Checks run in strict
     * priority: signal, engine heat, fuel, docking lock, strong vertical force, sensor contact,
     * blocked burner, navigation, helm, motion, vacuum, general force, burner, then READY.
     */
    private static StateInfo describeAeroFlightDeckState(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            LaserReadout laser,
            OpticalReadout optical,
            NavigationReadout navigation,
            HotAirBurnerReadout hotAirBurner,
            ContraptionInfoReadout contraption,
            int sourceCount
    ) {
        if (sourceCount <= 0)
            return new StateInfo("NO SIGNAL", "WAIT", themeNeutral());
        if (engine != null && engine.superheated())
            return new StateInfo("OVERHEAT", "HOT", DANGER_RED);
        // A burnPercent of exactly 0 is excluded, so an empty engine does not raise LOW FUEL here;
        // only values in the open range 0 to 20 do.
        if (engine != null && !engine.infiniteFuel() && engine.burnPercent() > 0f && engine.burnPercent() < 20f)
            return new StateInfo("LOW FUEL", "FUEL", ALERT_AMBER);
        if (docking != null && docking.locked())
            return new StateInfo("DOCKED", "LOCK", SAFE_ORANGE);
        // Uses the same vertical threshold formula as describeContraptionInfoState, so only a
        // climbing or sinking contraption takes priority at this point. Thrust-only states wait
        // until after motion and altitude.
        if (contraption != null && contraption.hasLiveForceData()) {
            float verticalThreshold = Math.max(25f, contraption.gravity() * 0.12f);
            if (contraption.verticalMargin() <= -verticalThreshold || contraption.verticalMargin() >= verticalThreshold)
                return contraption.state();
        }
        // Either sensor reporting a hit yields CONTACT, ahead of navigation and helm.
        if (((laser != null && laser.hitPresent()) || (optical != null && optical.hitPresent())))
            return new StateInfo("CONTACT", "PING", ALERT_AMBER);
        if (hotAirBurner != null && hotAirBurner.powered() && !hotAirBurner.canOutput())
            return hotAirBurner.state();
        if (navigation != null && navigation.hasTarget())
            return navigation.state();
        if (steering != null && (steering.held() || steering.inUse()))
            return steering.state();
        // Motion uses absolute values on both speeds, unlike describeVelocityState, which checks
        // the raw horizontal value.
        if (velocity != null && (Math.abs(velocity.horizontalVelocity()) > 0.01f || Math.abs(velocity.axisVelocity()) > 0.01f))
            return velocity.state();
        // Vacuum is detected from airPressure at 5 or below, matching the VACUUM bound of
        // describeAltitudeState.
        if (altitude != null && altitude.airPressure() <= 5f)
            return altitude.state();
        if (contraption != null && contraption.hasLiveForceData())
            return contraption.state();
        if (hotAirBurner != null)
            return hotAirBurner.state();
        return new StateInfo("READY", "AERO", SAFE_ORANGE);
    }

    /**
     * Builds the single status sentence shown under the badge. Its priority order is close to
     * describeAeroFlightDeckState but not identical: engine heat and fuel are not checked first,
     * and laser and optical hits are reported separately.
     */
    private static String buildAeroDeckLine(
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            DockingReadout docking,
            SteeringReadout steering,
            NavigationReadout navigation,
            LaserReadout laser,
            OpticalReadout optical,
            HotAirBurnerReadout hotAirBurner,
            ContraptionInfoReadout contraption,
            int sourceCount
    ) {
        if (sourceCount <= 0)
            return "Bind motion, helm, lift, and force sources to light the bridge.";
        if (docking != null && docking.locked())
            return "Dock lock confirmed • connector holding position.";
        // The vertical threshold matches the badge logic. For example, gravity 500 gives max(25,
        // 60) = 60, so a margin of -80 produces the losing-to-gravity message.
        if (contraption != null && contraption.hasLiveForceData()) {
            float verticalThreshold = Math.max(25f, contraption.gravity() * 0.12f);
            if (contraption.verticalMargin() <= -verticalThreshold)
                return "Net vertical " + formatSignedForce(contraption.verticalMargin()) + " • support is losing to gravity.";
            if (contraption.verticalMargin() >= verticalThreshold)
                return "Net vertical " + formatSignedForce(contraption.verticalMargin()) + " • craft is climbing with margin.";
            // Here the braking threshold is based on forwardScale alone, so it can differ from the
            // badge's threshold when reverseScale is larger.
            float thrustThreshold = Math.max(25f, contraption.forwardScale() * 0.15f);
            if (contraption.thrustMargin() <= -thrustThreshold)
                return "Braking forces are beating thrust by " + formatSignedForce(contraption.thrustMargin()) + ".";
        }
        // The gas type text is passed through shortGasLabel before being placed at the start of
        // the sentence.
        if (hotAirBurner != null && hotAirBurner.powered() && !hotAirBurner.canOutput())
            return shortGasLabel(hotAirBurner.gasTypeText()) + " feed is commanded but blocked • inspect balloon and plumbing.";
        if (navigation != null && navigation.hasTarget())
            return "Nav " + navigation.state().shortLabel + " • " + formatCompact(navigation.distanceToTarget())
                    + " out at " + formatAngle(navigation.signedAngle()) + ".";
        if (laser != null && laser.hitPresent())
            return "Laser contact at " + formatCompact(laser.closestHitDistance()) + " • watch the bow.";
        if (optical != null && optical.hitPresent())
            return "Optical contact on " + optical.blockName() + " at " + formatCompact(optical.hitDistance()) + ".";
        if (steering != null && (steering.held() || steering.inUse()))
            return steering.activityLine() + ".";
        if (velocity != null && (Math.abs(velocity.horizontalVelocity()) > 0.01f || Math.abs(velocity.axisVelocity()) > 0.01f)) {
            // Prefers horizontal speed when it is above 0.01, otherwise uses axis speed magnitude.
            // For example, horizontal 0 and axis -3 reports 3.
            float speed = velocity.horizontalVelocity() > 0.01f ? velocity.horizontalVelocity() : Math.abs(velocity.axisVelocity());
            if (contraption != null && contraption.hasLiveForceData()) {
                // With live force data the cruise line reports thrust margin instead of the engine
                // state.
                return "Cruising " + formatCompact(speed) + " horizontal • thrust margin "
                        + formatSignedForce(contraption.thrustMargin()) + ".";
            }
            return "Cruising " + formatCompact(speed) + " horizontal with "
                    + (engine != null ? engine.state().shortLabel : "quiet") + " drive.";
        }
        if (contraption != null && contraption.hasLiveForceData()) {
            return "Force trim vertical " + formatSignedForce(contraption.verticalMargin())
                    + " • thrust " + formatSignedForce(contraption.thrustMargin()) + ".";
        }
        // Any altitude readout reaching this point produces the holding line, so the branches
        // below only run when altitude is null.
        if (altitude != null)
            return "Holding " + formatCoordinate(altitude.worldHeight()) + "y • control band "
                    + formatCoordinate(altitude.lowBandHeight()) + ".." + formatCoordinate(altitude.highBandHeight()) + ".";
        // Passes false to aeroEngineFuelText for the engine's fuel text.
        if (engine != null)
            return "Drive line " + engine.state().label + " • " + aeroEngineFuelText(engine, false) + ".";
        // Reached only when altitude and engine are null and no earlier branch matched, so the
        // height part prints "--".
        if (velocity != null || altitude != null)
            return "Cruise steady • " + (velocity != null ? formatCompact(velocity.horizontalVelocity() > 0.01f ? velocity.horizontalVelocity() : Math.abs(velocity.axisVelocity())) : "--") + " horizontal at " + (altitude != null ? formatCoordinate(altitude.worldHeight()) + "y" : "--") + ".";
        // Fallback when at least one source is counted but no readout produced a message.
        return "Flight deck assembled • systems are live.";
    }

    /**
     * With nothing bound, the method returns a fixed prompt before any counts are shown. Without a
     * usable forward vector, it reports that the heading resolver is waiting.
     */
    private static String buildAeroDeckSubtitle(GimbalReadout gimbal, HeadingReadout heading, ContraptionInfoReadout contraption,
                                                StatsDisplaySettings.VehiclePreset preset, int boundSources, int liveSources) {
        if (boundSources <= 0) {
            return "No aero feeds bound yet";
        }

        if (heading != null && heading.hasForwardVector()) {
            // The heading is reported as a fallback only when there is no gimbal and no live
            // contraption force data.
            if (gimbal == null && (contraption == null || !contraption.hasLiveForceData())) {
                return liveSources + "/" + boundSources + " live \u2022 " + heading.sourceLabel() + " fallback active";
            }

            // This branch and the next differ only in the word "connected" versus "live". Both
            // append the preset's display name.
            if (contraption != null && contraption.hasLiveForceData()) {
                return liveSources + "/" + boundSources + " connected \u2022 " + heading.sourceLabel()
                    + " \u2022 " + preset.getDisplayName();
            }

            return liveSources + "/" + boundSources + " live \u2022 " + heading.sourceLabel()
                + " \u2022 " + preset.getDisplayName();
        }

        return liveSources + "/" + boundSources + " live \u2022 heading resolver waiting for a feed";
    }

    /**
     * The footer is chosen by strict priority: typewriter note, docking, contraption forces, lift
     * emitter, navigation, powered typewriter, binding status, then heading. The first match wins,
     * so a buffered note hides every other system.
     */
    private static String buildAeroFooter(LinkedTypewriterReadout typewriter, HeadingReadout heading,
                                          StatsDisplaySettings.VehiclePreset preset, ContraptionInfoReadout contraption,
                                          HotAirBurnerReadout liftEmitter, NavigationReadout navigation,
                                          DockingReadout docking, int boundSources, int liveSources) {
        if (typewriter != null && typewriter.hasText() && !typewriter.text().isEmpty()) {
            return "Operator note \u2022 " + typewriter.text();
        }

        if (docking != null && (docking.locked() || docking.paired() || docking.extended())) {
            // The state word follows the same order as the guard: LOCKED first, then DOCKED or
            // LINKED depending on whether the pair is loaded, then SEARCH while extended.
            String dockState = docking.locked()
                ? "LOCKED"
                : docking.paired()
                    ? (docking.loaded() ? "DOCKED" : "LINKED")
                    : docking.extended()
                        ? "SEARCH"
                        : docking.state().shortLabel;
            return "Dock " + docking.state().label + " \u2022 " + dockState;
        }

        // Both margins are signed forces, so a negative support or forward value shows as a
        // deficit.
        if (contraption != null && contraption.hasLiveForceData()) {
            return "Support " + formatSignedForce(contraption.verticalMargin()) + " \u2022 Forward "
                + formatSignedForce(contraption.thrustMargin()) + " \u2022 Mass "
                + formatMass(contraption.totalMass());
        }

        // This applies while the emitter is powered or a balloon is present. The gas label is
        // shortened and followed by the flow, target volume and capacity.
        if (liftEmitter != null && (liftEmitter.powered() || liftEmitter.balloonPresent())) {
            return shortGasLabel(liftEmitter.gasTypeText()) + " " + liftEmitter.flowValue() + " \u2022 target "
                + formatCompact(liftEmitter.targetVolume()) + " / cap "
                + formatCompact(liftEmitter.capacityVolume());
        }

        if (navigation != null && navigation.hasTarget()) {
            return "Navigation " + navigation.state().label + " \u2022 range "
                + formatCompact(navigation.distanceToTarget()) + " \u2022 bearing "
                + formatAngle(navigation.signedAngle());
        }

        if (typewriter != null && typewriter.powered()) {
            return typewriter.statusLine();
        }

        // These three checks run only after every system-specific branch has failed. They separate
        // the cases "nothing bound", "bound but no fresh samples" and "live with a heading".
        if (boundSources <= 0) {
            return "Bind Simulated aeronautics outputs; missing systems gracefully stay on standby.";
        }

        if (liveSources <= 0) {
            return "Sources are wired, but the deck is still waiting for fresh samples.";
        }

        if (heading != null && heading.hasForwardVector()) {
            return preset.getDisplayName() + " preset \u2022 heading via " + heading.sourceLabel();
        }

        return "Shipboard composite is live; absent systems stay parked at --.";
    }

    /**
     * The order of the checks sets the mode. For example, with docking powered and the pair 5 away
     * the mode is DOCK, and at 10 away it is APPROACH. With a navigation target 30 away and a plan
     * angle of 8, it is APPROACH; at a plan angle of 40, it is INTERCEPT.
     */
    private static String buildAerolineMode(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return "STANDBY";
        }

        if (readout.docking() != null && readout.docking().locked()) {
            return "DOCKED";
        }

        // A docking flag alone is not enough. The pair distance must also exceed 0.01, otherwise
        // evaluation falls through to navigation.
        if (readout.docking() != null && (readout.docking().paired() || readout.docking().extended() || readout.docking().powered())
            && readout.docking().closestPairDistance() > 0.01F) {
            return readout.docking().closestPairDistance() <= 6.0F ? "DOCK" : "APPROACH";
        }

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            if (readout.navigation().distanceToTarget() <= 24.0F
                || Math.abs(aeroPlanAngle(readout)) <= 12.0F) {
                return "APPROACH";
            }

            return "INTERCEPT";
        }

        // Speeds above 0.05 on either axis count as cruising. Below that, helm activity or an
        // angle above 1 degree can still select CRUISE.
        if (readout.velocity() != null && (Math.abs(readout.velocity().axisVelocity()) > 0.05F
            || Math.abs(readout.velocity().horizontalVelocity()) > 0.05F)) {
            return "CRUISE";
        }

        if (readout.steering() != null && (readout.steering().held() || readout.steering().inUse()
            || Math.abs(readout.steering().targetAngle()) > 1.0F || Math.abs(readout.steering().angle()) > 1.0F)) {
            return "CRUISE";
        }

        return "HOLD";
    }

    /**
     * This priority differs from the mode chain. A missing heading or an overheating engine
     * overrides docking and navigation. Docking, lift-emitter, navigation and steering badges are
     * reused from their own readouts.
     */
    private static StateInfo describeAerolineState(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return new StateInfo("STANDBY", "WAIT", themeNeutral());
        }

        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return new StateInfo("HEADING OFFLINE", "HDG", ALERT_AMBER);
        }

        if (readout.engine() != null && readout.engine().superheated()) {
            return new StateInfo("OVERHEAT", "HOT", DANGER_RED);
        }

        if (readout.docking() != null && readout.docking().locked()) {
            return readout.docking().state();
        }

        if (readout.liftEmitter() != null && readout.liftEmitter().powered() && !readout.liftEmitter().canOutput()) {
            return readout.liftEmitter().state();
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            // The support threshold is the larger of 25 and 12% of gravity. For example, gravity
            // 500 gives 60, so a margin of -70 reads LOW SUPPORT. Gravity 100 gives 12, which is
            // raised to the floor of 25.
            float verticalThreshold = Math.max(25.0F, readout.contraption().gravity() * 0.12F);
            if (readout.contraption().verticalMargin() <= -verticalThreshold) {
                return new StateInfo("LOW SUPPORT", "SINK", DANGER_RED);
            }

            // The drag threshold is the larger of 25 and 15% of forwardScale, so forwardScale 100
            // still uses 25.
            float dragThreshold = Math.max(25.0F, readout.contraption().forwardScale() * 0.15F);
            if (readout.contraption().thrustMargin() <= -dragThreshold) {
                return new StateInfo("DRAGGING", "DRAG", ALERT_AMBER);
            }
        }

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return readout.navigation().state();
        }

        if (readout.steering() != null && (readout.steering().held() || readout.steering().inUse())) {
            return readout.steering().state();
        }

        return readout.state();
    }

    /**
     * The missing-gimbal case is checked before the guidance check, so without a gimbal the text
     * always reports a heading fallback.
     */
    private static String buildAerolineSubtitle(AeroFlightDeckReadout readout) {
        if (readout.boundSources() <= 0) {
            return "Bind heading plus nav, dock, or helm to arm the director";
        }

        if (readout.heading() != null && readout.heading().hasForwardVector()) {
            if (readout.gimbal() == null) {
                return readout.liveSources() + "/" + readout.boundSources()
                    + " connected \u2022 " + readout.heading().sourceLabel() + " fallback active";
            }

            if (readout.navigation() == null && readout.docking() == null && readout.steering() == null) {
                return readout.liveSources() + "/" + readout.boundSources()
                    + " connected \u2022 waiting for guidance authority";
            }

            return readout.liveSources() + "/" + readout.boundSources()
                + " fused aero feeds \u2022 " + readout.effectivePreset().getDisplayName();
        }

        return readout.liveSources() + "/" + readout.boundSources() + " connected \u2022 heading feed offline";
    }

    /**
     * Nav angle cues are tested in the order hold, hard, bank. For example, with hold 5, bank 20
     * and hard 45, an angle of 30 gives BANK INTO THE NAV CUE and an angle of 3 gives HOLD THE
     * LINE.
     */
    private static String buildAerolineHeadingOrder(AeroFlightDeckReadout readout) {
        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return "REACQUIRE HEADING";
        }

        VehicleBehaviorProfile profile = profileForPreset(readout.effectivePreset());

        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            float planAngle = Math.abs(aeroPlanAngle(readout));
            if (planAngle <= profile.holdAngle()) {
                return "HOLD THE LINE";
            }
            if (planAngle >= profile.hardCueAngle()) {
                return "ROLL HARD INTO CUE";
            }
            if (planAngle >= profile.bankCueAngle()) {
                return "BANK INTO THE NAV CUE";
            }
            return "EASE ONTO THE CUE";
        }

        if (readout.steering() != null) {
            if (readout.steering().held()) {
                return "HELM IN HAND";
            }
            if (readout.steering().inUse()) {
                return "HELM RESERVED";
            }
            // The helm is off-order when the target and actual angles differ by more than 2
            // degrees, or when the command and target angles differ by more than 1 degree.
            if (Math.abs(readout.steering().targetAngle() - readout.steering().angle()) > 2.0F
                || Math.abs(readout.steering().commandAngle() - readout.steering().targetAngle()) > 1.0F) {
                return "TRACK THE HELM ORDER";
            }
        }

        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "KEEP THE FRAME LEVEL";
        }

        return "HOLD ATTITUDE";
    }

    /**
     * A stalled powered emitter outranks force margins, and force margins outrank the altitude
     * band. The band check allows one block of slack on each side before ordering a climb or
     * descent.
     */
    private static String buildAerolineVerticalOrder(AeroFlightDeckReadout readout) {
        if (readout.liftEmitter() != null && readout.liftEmitter().powered() && !readout.liftEmitter().canOutput()) {
            return "CLEAR THE GAS FEED";
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            float verticalThreshold = Math.max(25.0F, readout.contraption().gravity() * 0.12F);
            if (readout.contraption().verticalMargin() <= -verticalThreshold) {
                return "ADD SUPPORT";
            }
            // The same symmetric threshold as describeAerolineState is used, so a surplus beyond
            // it asks to bleed support.
            if (readout.contraption().verticalMargin() >= verticalThreshold) {
                return "BLEED SUPPORT";
            }
        }

        if (readout.altitude() != null) {
            if (readout.altitude().worldHeight() < readout.altitude().lowBandHeight() - 1.0F) {
                return "CLIMB INTO BAND";
            }
            if (readout.altitude().worldHeight() > readout.altitude().highBandHeight() + 1.0F) {
                return "DESCEND INTO BAND";
            }
        }

        return "HOLD LEVEL";
    }

    /**
     * Docking checks come before navigation. The approach speed steps down below 16 and again
     * below 4 blocks of separation.
     */
    private static String buildAerolineDriveOrder(AeroFlightDeckReadout readout) {
        VehicleBehaviorProfile profile = profileForPreset(readout.effectivePreset());

        if (readout.docking() != null && readout.docking().locked()) {
            return "HOLD LOCK";
        }

        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F
            && (readout.docking().powered() || readout.docking().paired())) {
            if (readout.docking().closestPairDistance() < 4.0F) {
                return "CREEP AHEAD";
            }
            if (readout.docking().closestPairDistance() < 16.0F) {
                return "CLOSE SLOW";
            }
            return "CLOSE THE GAP";
        }

        if (readout.navigation() != null && readout.navigation().hasTarget() && readout.velocity() != null) {
            float target = readout.navigation().distanceToTarget();
            float actualSpeed = aeroActualSpeed(readout);
            // Desired cruise speed scales with range, clamped to the preset's cruise band.
            float desiredSpeed = target <= profile.closeRangeDistance()
                ? profile.closeRangeSpeed()
                : Mth.clamp(target / profile.rangeSpeedDivider(), profile.minCruiseSpeed(), profile.maxCruiseSpeed());
            // A target beyond 192 uses the high-range floor. For example, with divider 10, minimum
            // 4 and maximum 20, a target 100 away wants speed 10, and a target 500 away is clamped
            // to 20.
            float floorSpeed = target > 192.0F ? profile.highRangeCruiseFloor() : profile.lowRangeCruiseFloor();

            if (actualSpeed >= desiredSpeed) {
                return "BLEED SPEED";
            }
            // ADD DRIVE needs both a speed at or below the floor and a target more than 48 away. A
            // slow approach that is already close falls through.
            if (actualSpeed <= floorSpeed && target > 48.0F) {
                return "ADD DRIVE";
            }
            if (actualSpeed > 0.1F) {
                return "STEADY DRIVE";
            }
        }

        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            float dragThreshold = Math.max(25.0F, readout.contraption().forwardScale() * 0.15F);
            if (readout.contraption().thrustMargin() <= -dragThreshold) {
                return "FEED THRUST";
            }
        }

        if (readout.velocity() != null && (Math.abs(readout.velocity().axisVelocity()) > 0.01F
            || Math.abs(readout.velocity().horizontalVelocity()) > 0.01F)) {
            return "STEADY DRIVE";
        }

        return "STAY READY";
    }

    /**
     * The mode comes from buildAerolineMode. Each mode pairs two sub-orders in a fixed order. Any
     * word not listed, such as HOLD, leads with the vertical order.
     */
    private static String buildAerolineOrder(AeroFlightDeckReadout readout, String mode) {
        return switch (mode) {
            case "STANDBY" -> "BIND GUIDANCE FEEDS \u2022 ARM THE DIRECTOR";
            case "DOCKED" -> "HOLD LOCK \u2022 KEEP THE FRAME STILL";
            case "DOCK" -> buildAerolineDriveOrder(readout) + " \u2022 " + buildAerolineVerticalOrder(readout);
            case "APPROACH", "INTERCEPT" -> buildAerolineHeadingOrder(readout) + " \u2022 " + buildAerolineDriveOrder(readout);
            case "CRUISE" -> buildAerolineHeadingOrder(readout) + " \u2022 " + buildAerolineVerticalOrder(readout);
            default -> buildAerolineVerticalOrder(readout) + " \u2022 " + buildAerolineHeadingOrder(readout);
        };
    }

    /**
     * The chain ends with deckLine, so the result is never left empty by this method itself.
     */
    private static String buildAerolineFooter(AeroFlightDeckReadout readout) {
        if (readout.typewriter() != null && readout.typewriter().hasText() && !readout.typewriter().text().isEmpty()) {
            return "NOTE \u2022 " + readout.typewriter().text();
        }
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return aeroSpeedRateSummary(readout);
        }
        if (readout.docking() != null && readout.steering() != null) {
            return "DOCK " + aeroDockValue(readout) + " \u2022 HELM " + aeroHelmValue(readout);
        }
        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            return "SUP " + aeroVerticalValue(readout) + " \u2022 DRIVE " + aeroForwardValue(readout);
        }
        if (readout.altitude() != null) {
            return "ALT " + formatCoordinate(readout.altitude().worldHeight()) + "Y \u2022 AIR "
                + formatPercent(readout.altitude().airPressure());
        }
        if (readout.heading() != null && readout.heading().hasForwardVector()) {
            return readout.effectivePreset().getDisplayName() + " \u2022 heading via " + readout.heading().sourceLabel();
        }
        return readout.deckLine();
    }

    /**
     * Returns three rows of two legend cells. Only the first cell and the navigation label change
     * with the readout.
     */
    private static String[][] buildAerolineLegendRows(AeroFlightDeckReadout readout) {
        String navLabel = readout.navigation() != null && readout.navigation().hasTarget()
            ? "NAV nav-table target"
            : "NAV guidance cue";
        return new String[][] {
            {
                readout.heading() != null && readout.heading().fromGimbal()
                    ? "ATT gimbal attitude"
                    : "HDG velocity/body heading",
                navLabel
            },
            {
                "DOCK docking connector",
                "HELM steering order"
            },
            {
                "RNG target/contact range",
                "SPD speed \u2022 RATE closure"
            }
        };
    }

    private static String buildAerolineRangeText(AeroFlightDeckReadout readout) {
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Range " + formatCompact(readout.navigation().distanceToTarget())
                + " \u2022 " + aeroRangeTrendText(readout);
        }
        // aeroRangeValue returns "--" when there is no range. In that case the text falls back to
        // the live/bound source counts.
        String rangeValue = aeroRangeValue(readout);
        if (!"--".equals(rangeValue)) {
            return aeroRangeLabel(readout) + " " + rangeValue;
        }
        return readout.liveSources() + "/" + readout.boundSources() + " live";
    }

    private static String buildPinnedAeroAltitudeDetail(AeroFlightDeckReadout readout) {
        // The altitude band's low and high heights are shown as a Y range.
        if (readout.altitude != null) {
            return "Band " + formatCoordinate(readout.altitude.lowBandHeight()) + ".."
                + formatCoordinate(readout.altitude.highBandHeight()) + "Y";
        }
        return "Waiting on altitude";
    }

    private static String buildPinnedAeroAltitudeValue(AeroFlightDeckReadout readout) {
        String altitudeValue = aeroAltitudeValue(readout);
        // "Y" is appended only to a real altitude, never to the "--" placeholder.
        return "--".equals(altitudeValue) ? altitudeValue : altitudeValue + "Y";
    }

    private static String buildPinnedAeroRangeDetail(AeroFlightDeckReadout readout) {
        // A laser hit outranks an optical hit, which outranks a navigation target. An optical
        // sensor with no hit is still reported as a live scan.
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "Laser contact ahead";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return sentenceCase(truncate(readout.optical.blockName(), 16)) + " in view";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Navigation target";
        }
        if (readout.optical != null) {
            return "Optical scan live";
        }
        return "No target range";
    }

    private static String buildPinnedAeroRangeLabel(AeroFlightDeckReadout readout) {
        // A navigation target is labelled "Target" even when a laser or optical contact is also
        // present.
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Target";
        }
        if ((readout.laser != null && readout.laser.hitPresent())
            || (readout.optical != null && readout.optical.hitPresent())) {
            return "Contact";
        }
        return "Range";
    }

    private static String buildPinnedAeroPropulsionValue(AeroFlightDeckReadout readout) {
        if (readout.engine == null) {
            return "No engine feed";
        }
        return aeroEngineFuelText(readout.engine, false);
    }

    /**
     * The compact flag shortens only the infinite-fuel text. The suffix reads "burn" when either
     * burn figure is positive and "fuel" otherwise; for example, 0.5 with no burn data reads as
     * the formatted percent plus " fuel".
     */
    private static String aeroEngineFuelText(PortableEngineReadout readout, boolean compact) {
        if (readout == null) {
            return "No engine feed";
        }
        if (readout.infiniteFuel()) {
            return compact ? "INF FUEL" : "INFINITE FUEL";
        }

        boolean hasBurnData = readout.currentBurn() > 0.0F || readout.totalBurn() > 0.0F;
        return formatPercent(readout.burnPercent()) + (hasBurnData ? " burn" : " fuel");
    }

    private static String buildPinnedAeroPropulsionDetail(AeroFlightDeckReadout readout) {
        // With no engine feed, the detail falls back to the overall deck state label.
        if (readout.engine == null) {
            return sentenceCase(readout.state.label);
        }
        return sentenceCase(readout.engine.state().label) + " \u2022 "
            + MetricType.RPM.formatValue(readout.engine.generatedSpeed());
    }

    private static String buildPinnedAeroGuidanceValue(AeroFlightDeckReadout readout) {
        // Docking proximity outranks navigation, which outranks helm status. Live contraption
        // forces show their own state label, and the final fallback is a fixed steady message.
        if (readout.docking != null && readout.docking.locked()) {
            return "Dock locked";
        }
        if (readout.docking != null && readout.docking.closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(readout.docking.closestPairDistance()) + " away";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return buildPinnedAeroCourseValue(readout);
        }
        if (readout.steering != null && readout.steering.held()) {
            return "Helm in hand";
        }
        if (readout.steering != null && readout.steering.inUse()) {
            return "Helm reserved";
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return sentenceCase(readout.contraption.state().label);
        }
        return "Systems steady";
    }

    private static String buildPinnedAeroGuidanceDetail(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "Target " + formatCompact(readout.navigation.distanceToTarget()) + " away";
        }
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "Obstacle " + formatCompact(readout.laser.closestHitDistance()) + " ahead";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return sentenceCase(truncate(readout.optical.blockName(), 16))
                + " " + formatCompact(readout.optical.hitDistance()) + " away";
        }
        // When no target or contact exists, the footer text is cut to 26 characters and
        // sentence-cased.
        return sentenceCase(truncate(readout.footerText, 26));
    }

    /**
     * Angles within 5 degrees either way count as on course, and a positive angle means right.
     * Example: -12.4 gives "Left " plus formatDeckAngle(12.4), while 4.9 gives "Hold line".
     */
    private static String buildPinnedAeroCourseValue(AeroFlightDeckReadout readout) {
        float aeroPlanAngle = aeroPlanAngle(readout);
        if (Math.abs(aeroPlanAngle) <= 5.0F) {
            return "Hold line";
        }
        return (aeroPlanAngle > 0.0F ? "Right " : "Left ") + formatDeckAngle(Math.abs(aeroPlanAngle));
    }

    /**
     * The engine state label is used only once a velocity readout exists; without velocity the
     * engine is ignored.
     */
    private static String buildPinnedAeroSpeedDetail(AeroFlightDeckReadout readout) {
        if (readout.velocity == null) {
            return "Waiting on motion";
        }
        if (readout.engine == null) {
            return "Forward motion";
        }
        return sentenceCase(readout.engine.state().label);
    }

    /**
     * Checks run in priority order and the first match wins: missing heading, missing gimbal,
     * navigation target, docking pair beyond 0.01, laser hit, optical hit, then the feed count. A
     * navigation target therefore hides docking and sensor contacts even when they are present.
     */
    private static String buildPinnedAerolineStatusLine(AeroFlightDeckReadout readout) {
        if (readout.heading() == null || !readout.heading().hasForwardVector()) {
            return "Heading feed offline";
        }
        if (readout.gimbal() == null) {
            return "Velocity heading fallback active";
        }
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Target " + formatCompact(readout.navigation().distanceToTarget()) + " \u2022 " + aeroSpeedRateSummary(readout);
        }
        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(readout.docking().closestPairDistance()) + " away";
        }
        if (readout.laser() != null && readout.laser().hitPresent()) {
            return "Laser contact " + formatCompact(readout.laser().closestHitDistance()) + " ahead";
        }
        if (readout.optical() != null && readout.optical().hitPresent()) {
            // The block name is cut to 18 characters before sentence casing, so long names cannot
            // push the distance off the line.
            return sentenceCase(truncate(readout.optical().blockName(), 18)) + " " + formatCompact(readout.optical().hitDistance()) + " away";
        }
        // With zero bound feeds this prompts for binding instead of printing "0 of 0 feeds live".
        if (readout.boundSources() <= 0) {
            return "Bind guidance feeds to arm the director";
        }
        return readout.liveSources() + " of " + readout.boundSources() + " feeds live";
    }

    /**
     * Falls back from target distance, to a docking phrase, to the heading order text.
     */
    private static String buildPinnedAerolineCourseDetail(AeroFlightDeckReadout readout) {
        if (readout.navigation() != null && readout.navigation().hasTarget()) {
            return "Target " + formatCompact(readout.navigation().distanceToTarget()) + " away";
        }
        if (readout.docking() != null && readout.docking().closestPairDistance() > 0.01F) {
            return "Dock approach";
        }
        return sentenceCase(buildAerolineHeadingOrder(readout));
    }

    /**
     * The "--" placeholder is returned bare so no unit is glued onto it; otherwise "Y" is
     * appended, so "64" becomes "64Y".
     */
    private static String buildPinnedAerolineAltitudeValue(AeroFlightDeckReadout readout) {
        String s = aeroAltitudeValue(readout);
        return "--".equals(s) ? s : s + "Y";
    }

    private static String buildPinnedAerolineAltitudeDetail(AeroFlightDeckReadout readout) {
        if (readout.altitude() != null) {
            return "Band " + formatCoordinate(readout.altitude().lowBandHeight()) + ".." + formatCoordinate(readout.altitude().highBandHeight()) + "Y";
        }
        return "Waiting on altitude";
    }

    /**
     * Same placeholder rule as the altitude value, appending " b/s" instead.
     */
    private static String buildPinnedAerolineClimbValue(AeroFlightDeckReadout readout) {
        String s = aeroVerticalVelocityValue(readout);
        return "--".equals(s) ? s : s + " b/s";
    }

    /**
     * Live force data takes precedence over the altitude height rate.
     */
    private static String buildPinnedAerolineClimbDetail(AeroFlightDeckReadout readout) {
        if (readout.contraption() != null && readout.contraption().hasLiveForceData()) {
            return sentenceCase(buildAerolineVerticalOrder(readout));
        }
        if (readout.altitude() != null) {
            return "Height rate " + aeroHeightRateValue(readout);
        }
        return "No lift data";
    }

    /**
     * Uses the same source priority as the status line but without the heading and gimbal checks;
     * only the navigation case adds the range trend.
     */
    private static String buildPinnedAerolineRangeBanner(AerolineDirectorReadout readout) {
        AeroFlightDeckReadout deck = readout.deck();
        if (deck.navigation() != null && deck.navigation().hasTarget()) {
            return "Range " + formatCompact(deck.navigation().distanceToTarget()) + " \u2022 " + aeroRangeTrendText(deck);
        }
        if (deck.docking() != null && deck.docking().closestPairDistance() > 0.01F) {
            return "Dock " + formatCompact(deck.docking().closestPairDistance());
        }
        if (deck.laser() != null && deck.laser().hitPresent()) {
            return "Contact " + formatCompact(deck.laser().closestHitDistance());
        }
        if (deck.optical() != null && deck.optical().hitPresent()) {
            return "Contact " + formatCompact(deck.optical().hitDistance());
        }
        return buildAerolineRangeText(deck);
    }

    private static String buildPinnedAerolineCueLabel(AeroFlightDeckReadout readout) {
        return sentenceCase(aeroPlanSource(readout));
    }

    /**
     * When no plan angle is available, this shows the heading order text instead of a bare
     * placeholder.
     */
    private static String buildPinnedAerolineCueValue(AeroFlightDeckReadout readout) {
        String s = aeroPlanAngleValue(readout);
        return "--".equals(s) ? sentenceCase(buildAerolineHeadingOrder(readout)) : s;
    }

    /**
     * Lowercases the whole string, then capitalizes only the first character, so "NAV CUE" becomes
     * "Nav cue". Null or empty input gives "". toLowerCase here uses the default locale.
     */
    private static String sentenceCase(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        String s1 = s.toLowerCase();
        return Character.toUpperCase(s1.charAt(0)) + s1.substring(1);
    }

    private static String aeroSpeedValue(AeroFlightDeckReadout readout) {
        if (readout.velocity != null) {
            return formatCompact(aeroActualSpeed(readout));
        }
        return "--";
    }

    /**
     * Horizontal speed is preferred when it is not NaN and exceeds 0.01. Otherwise the magnitude
     * of the axis velocity is used, so purely vertical motion still shows a speed. Example:
     * horizontal 0.0 and axis -3.2 give 3.2. Null velocity gives 0.
     */
    private static float aeroActualSpeed(AeroFlightDeckReadout readout) {
        if (readout.velocity == null) {
            return 0.0F;
        }
        float horizontalVelocity = readout.velocity.horizontalVelocity();
        if (!Float.isNaN(horizontalVelocity) && horizontalVelocity > 0.01F) {
            return horizontalVelocity;
        }
        return Math.abs(readout.velocity.axisVelocity());
    }

    private static String aeroSpeedWithUnits(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? formatBlocksPerSecond(aeroActualSpeed(readout)) : "--";
    }

    /**
     * A deadband of 0.05 reports small changes as holding. A negative delta means the distance is
     * shrinking. Example: -0.8 gives "Closing " plus formatBlocksPerSecond(0.8).
     */
    private static String aeroRangeTrendText(AeroFlightDeckReadout readout) {
        if (readout.navigation == null || !readout.navigation.hasTarget()) {
            return "No range rate";
        }
        float distanceDelta = readout.navigation.distanceDelta();
        if (Math.abs(distanceDelta) < 0.05F) {
            return "Holding 0 b/s";
        }
        return (distanceDelta < 0.0F ? "Closing " : "Opening ") + formatBlocksPerSecond(Math.abs(distanceDelta));
    }

    /**
     * Joins speed and range trend when both exist, shows whichever one exists otherwise, and falls
     * back to the overall state label when neither does.
     */
    private static String aeroSpeedRateSummary(AeroFlightDeckReadout readout) {
        if (readout.velocity != null && readout.navigation != null && readout.navigation.hasTarget()) {
            return "Speed " + aeroSpeedWithUnits(readout) + " \u2022 " + aeroRangeTrendText(readout);
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return aeroRangeTrendText(readout);
        }
        if (readout.velocity != null) {
            return "Speed " + aeroSpeedWithUnits(readout);
        }
        return sentenceCase(readout.state().label);
    }

    /**
     * The color comes from the velocity feed's state, or theme.dim when there is no velocity.
     */
    private static int aeroSpeedColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.velocity != null) {
            return readout.velocity.state().color;
        }
        return theme.dim;
    }

    private static String aeroAltitudeValue(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? formatCoordinate(readout.altitude.worldHeight()) : "--";
    }

    private static int aeroAltitudeColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.altitude != null ? readout.altitude.state().color : theme.dim;
    }

    /**
     * The value priority is laser hit, optical hit, navigation target, then the optical ray
     * distance when the optical sensor has no hit.
     */
    private static String aeroRangeValue(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return formatCompact(readout.laser.closestHitDistance());
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return formatCompact(readout.optical.hitDistance());
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return formatCompact(readout.navigation.distanceToTarget());
        }
        if (readout.optical != null) {
            return formatCompact(readout.optical.rayDistance());
        }
        return "--";
    }

    /**
     * The color order is laser hit, navigation target, then any optical readout, hit or not.
     */
    private static int aeroRangeColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return readout.laser.state().color;
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.optical != null) {
            return readout.optical.state().color;
        }
        return theme.dim;
    }

    /**
     * Uses the same order as aeroRangeValue, so the label names the source of the number shown.
     */
    private static String aeroRangeLabel(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return "PROX";
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return "OPTIC";
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "NAV DIST";
        }
        if (readout.optical != null) {
            return "SCAN";
        }
        return "RANGE";
    }

    /**
     * An engine gives its state label plus the generated speed formatted as RPM; velocity alone
     * gives only a motion label.
     */
    private static String aeroDriveDetail(AeroFlightDeckReadout readout) {
        if (readout.engine != null) {
            return readout.engine.state().label + " \u2022 " + MetricType.RPM.formatValue(readout.engine.generatedSpeed());
        }
        if (readout.velocity != null) {
            return readout.velocity.state().label + " motion";
        }
        return "No drive telemetry";
    }

    private static String aeroMassValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatMass(readout.contraption.totalMass());
        }
        return "--";
    }

    private static int aeroMassColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? theme.text : theme.dim;
    }

    /**
     * Live contraption force is preferred; balloon lift counts only above 0.01.
     */
    private static String aeroLiftValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatForce(readout.contraption.upwardForce());
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return formatForce(readout.liftEmitter.balloonLift());
        }
        return "--";
    }

    /**
     * With live force data, one fixed color means upward force meets or exceeds gravity and
     * another means it falls short. The emitter state color is used when balloon lift is
     * negligible.
     */
    private static int aeroLiftColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.upwardForce() >= readout.contraption.gravity() ? SAFE_ORANGE : ALERT_AMBER;
        }
        if (readout.liftEmitter != null) {
            return readout.liftEmitter.balloonLift() > 0.01F ? SAFE_ORANGE : readout.liftEmitter.state().color;
        }
        return theme.dim;
    }

    /**
     * A "~" prefix marks an estimated rather than measured angle; the same rule applies to bank
     * below.
     */
    private static String aeroPitchValue(AeroFlightDeckReadout readout) {
        return readout.gimbal != null ? (readout.gimbal.estimatedPitch() ? "~" : "") + formatDeckAngle(readout.gimbal.flightDeckPitch()) : "--";
    }

    private static String aeroBankValue(AeroFlightDeckReadout readout) {
        return readout.gimbal != null ? (readout.gimbal.estimatedBank() ? "~" : "") + formatDeckAngle(readout.gimbal.flightDeckBank()) : "--";
    }

    /**
     * Divides the vertical margin by a scale of at least 50, or 18% of gravity when that is
     * larger, then clamps the result to [-1, 1]. Example: gravity 1000 gives a scale of 180, so a
     * margin of 90 gives 0.5 and a margin of -400 gives -1. Gravity 100 gives a scale of 50.
     */
    private static float aeroTrimCue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            float max = Math.max(50.0F, readout.contraption.gravity() * 0.18F);
            return Math.max(-1.0F, Math.min(1.0F, readout.contraption.verticalMargin() / max));
        }
        return 0.0F;
    }

    // Signed angle between the heading's forward vector and the direction to the target.
    private static float aeroPlanAngle(AeroFlightDeckReadout readout) {
        // With a target and a forward vector, the angle is computed here; otherwise the navigation
        // feed's own signedAngle is used. Without a target, the steering target angle beats the
        // current angle, and each is ignored at 0.5 degrees or less.
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            if (readout.heading != null && readout.heading.hasForwardVector()) {
                float targetDx = readout.navigation.targetDx();
                float targetDz = readout.navigation.targetDz();
                float f = targetDx * targetDx + targetDz * targetDz;
                // Below 1e-4 squared length the target is nearly straight above or below, so
                // normalizing is skipped and control falls through to signedAngle.
                if (f > 1.0E-4F) {
                    // Only the target direction is normalized here; the forward vector is used as
                    // given.
                    float invSqrt = Mth.invSqrt(f);
                    float f1 = targetDx * invSqrt;
                    float f2 = targetDz * invSqrt;
                    float forwardX = readout.heading.forwardX();
                    float forwardZ = readout.heading.forwardZ();
                    // The atan2 of the cross and dot products gives a signed angle, and
                    // wrapDegrees folds it into one turn. Example: forward (0, 1) and target (1,
                    // 0) give cross -1 and dot 0, so the angle is -90, shown as "Left" 90.
                    return Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(forwardX * f2 - forwardZ * f1, forwardX * f1 + forwardZ * f2)));
                }
            }
            return readout.navigation.signedAngle();
        }
        if (readout.steering != null) {
            if (Math.abs(readout.steering.targetAngle()) > 0.5F) {
                return readout.steering.targetAngle();
            }
            if (Math.abs(readout.steering.angle()) > 0.5F) {
                return readout.steering.angle();
            }
        }
        return 0.0F;
    }

    /**
     * Returns a formatted angle whenever a target or steering readout exists, even if the angle is
     * 0; "--" appears only when neither exists.
     */
    private static String aeroPlanAngleValue(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return formatDeckAngle(aeroPlanAngle(readout));
        }
        if (readout.steering != null) {
            return formatDeckAngle(aeroPlanAngle(readout));
        }
        return "--";
    }

    /**
     * HELM when steering is held or in use, BOW when steering is present but idle, and PLAN when
     * there is no source at all.
     */
    private static String aeroPlanSource(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return "NAV CUE";
        }
        if (readout.steering != null && (readout.steering.held() || readout.steering.inUse())) {
            return "HELM CUE";
        }
        if (readout.steering != null) {
            return "BOW CUE";
        }
        return "PLAN CUE";
    }

    private static int aeroPlanColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.steering != null) {
            return readout.steering.state().color;
        }
        return theme.dim;
    }

    /**
     * A missing gimbal yields a level frame of 0 pitch and 0 bank. Example: a plan angle of 135
     * gives 1.5, clamped to 1.
     */
    private static AerolineAnimatedFrame captureAerolineFrame(AeroFlightDeckReadout readout) {
        float f = readout.gimbal != null ? readout.gimbal.flightDeckPitch() : 0.0F;
        float f1 = readout.gimbal != null ? readout.gimbal.flightDeckBank() : 0.0F;
        float aeroTrimCue = aeroTrimCue(readout);
        float clamp = Mth.clamp(aeroPlanAngle(readout) / 90.0F, -1.0F, 1.0F);
        return new AerolineAnimatedFrame(f, f1, aeroTrimCue, clamp);
    }

    /**
     * Docking counts as a lock only when paired or powered and the pair distance exceeds 0.01.
     */
    private static boolean aeroHasTargetLock(AeroFlightDeckReadout readout) {
        return (readout.navigation != null && readout.navigation.hasTarget())
                || (readout.docking != null && (readout.docking.paired() || readout.docking.powered()) && readout.docking.closestPairDistance() > 0.01F)
                || (readout.laser != null && readout.laser.hitPresent())
                || (readout.optical != null && readout.optical.hitPresent());
    }

    /**
     * Sensor contacts come before docking, and docking before navigation. An optical ray distance
     * is the last resort, so this can return a nonzero distance while aeroHasTargetLock is false.
     */
    private static float aeroTargetDistance(AeroFlightDeckReadout readout) {
        if (readout.laser != null && readout.laser.hitPresent()) {
            return readout.laser.closestHitDistance();
        }
        if (readout.optical != null && readout.optical.hitPresent()) {
            return readout.optical.hitDistance();
        }
        if (readout.docking != null && (readout.docking.paired() || readout.docking.powered()) && readout.docking.closestPairDistance() > 0.01F) {
            return readout.docking.closestPairDistance();
        }
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.distanceToTarget();
        }
        if (readout.optical != null) {
            return readout.optical.rayDistance();
        }
        return 0.0F;
    }

    /**
     * normalizedHeight is read as a 0 to 100 figure and mapped to 0 to 1. Example: 75 gives 0.75,
     * and 130 clamps to 1.
     */
    private static float aeroAltitudeNorm(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? Mth.clamp(readout.altitude.normalizedHeight() / 100.0F, 0.0F, 1.0F) : 0.0F;
    }

    private static float aeroVerticalVelocity(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? readout.velocity.axisVelocity() : 0.0F;
    }

    private static float aeroHeightRate(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? readout.altitude.heightRate() : 0.0F;
    }

    /**
     * The gauge scale is 1.25 times the larger of the two rates, with a floor of 5. Example:
     * vertical 8 and height rate -2 give 10, while rates under 4 give 5.
     */
    private static float aeroVelocityScale(AeroFlightDeckReadout readout) {
        return Math.max(5.0F, Math.max(Math.abs(aeroVerticalVelocity(readout)), Math.abs(aeroHeightRate(readout))) * 1.25F);
    }

    private static String aeroVerticalVelocityValue(AeroFlightDeckReadout readout) {
        return readout.velocity != null ? formatSignedCompact(readout.velocity.axisVelocity()) : "--";
    }

    private static String aeroHeightRateValue(AeroFlightDeckReadout readout) {
        return readout.altitude != null ? formatSignedCompact(readout.altitude.heightRate()) : "--";
    }

    /**
     * The sign picks one of two fixed colors, and zero counts with the rising side.
     */
    private static int aeroVerticalVelocityColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.velocity == null) {
            return theme.dim;
        }
        return readout.velocity.axisVelocity() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER;
    }

    private static int aeroHeightRateColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.altitude == null) {
            return theme.dim;
        }
        return readout.altitude.heightRate() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER;
    }

    /**
     * The source order is contraption vertical margin as a signed force, then balloon lift, then
     * altitude percent. The tag, numeric, scale and color helpers below follow the same order, so
     * value, tag and gauge describe one source.
     */
    private static String aeroVerticalValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatSignedForce(readout.contraption.verticalMargin());
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return formatCompact(readout.liftEmitter.balloonLift());
        }
        if (readout.altitude != null) {
            return formatPercent(readout.altitude.normalizedHeight());
        }
        return "--";
    }

    private static String aeroVerticalTag(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return "NV";
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return "BLN";
        }
        if (readout.altitude != null) {
            return "ALT";
        }
        return "";
    }

    /**
     * The altitude fallback is centred on 50, so with the scale of 50 below, a height of 80 plots
     * as +30 of 50.
     */
    private static float aeroVerticalNumeric(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalMargin();
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return readout.liftEmitter.balloonLift();
        }
        if (readout.altitude != null) {
            return readout.altitude.normalizedHeight() - 50.0F;
        }
        return 0.0F;
    }

    /**
     * Balloon lift gets a scale floor of 25, so small lift only partly fills the gauge. With no
     * source the scale is 1 and the numeric value is 0.
     */
    private static float aeroVerticalScale(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalScale();
        }
        if (readout.liftEmitter != null && readout.liftEmitter.balloonLift() > 0.01F) {
            return Math.max(25.0F, readout.liftEmitter.balloonLift());
        }
        if (readout.altitude != null) {
            return 50.0F;
        }
        return 1.0F;
    }

    /**
     * A negative live margin gets its own fixed color. The emitter state color is used whenever an
     * emitter exists, even when its lift is 0.01 or less.
     */
    private static int aeroVerticalColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.verticalMargin() >= 0.0F ? SAFE_ORANGE : DANGER_RED;
        }
        if (readout.liftEmitter != null) {
            return readout.liftEmitter.state().color;
        }
        if (readout.altitude != null) {
            return readout.altitude.state().color;
        }
        return theme.dim;
    }

    /**
     * The forward group has only the contraption source. Without live force data the value is
     * "--", the tag is "", the numeric value is 0 and the scale is 1.
     */
    private static String aeroForwardValue(AeroFlightDeckReadout readout) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return formatSignedForce(readout.contraption.thrustMargin());
        }
        return "--";
    }

    private static String aeroForwardTag(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.forwardAxisTag() : "";
    }

    private static float aeroForwardNumeric(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.thrustMargin() : 0.0F;
    }

    private static float aeroForwardScale(AeroFlightDeckReadout readout) {
        return readout.contraption != null && readout.contraption.hasLiveForceData() ? readout.contraption.forwardScale() : 1.0F;
    }

    private static int aeroForwardColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.thrustMargin() >= 0.0F ? SAFE_ORANGE : ALERT_AMBER;
        }
        return theme.dim;
    }

    /**
     * Precedence is held, then in use, then idle; an idle helm with angle 12.4 and target 30 shows
     * "12°->30°".
     */
    private static String aeroHelmValue(AeroFlightDeckReadout readout) {
        if (readout.steering == null) {
            return "--";
        }
        if (readout.steering.held()) {
            return "HAND " + formatDeckAngle(readout.steering.angle());
        }
        if (readout.steering.inUse()) {
            return readout.steering.state().shortLabel;
        }
        return formatDeckAngle(readout.steering.angle()) + "->" + formatDeckAngle(readout.steering.targetAngle());
    }

    /**
     * Falls back to the theme's dim color only when there is no steering readout, matching the
     * "--" case of aeroHelmValue.
     */
    private static int aeroHelmColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        return readout.steering != null ? readout.steering.state().color : theme.dim;
    }

    /**
     * LOCKED wins over everything; a distance is shown only when the dock is powered or paired and
     * the closest pair is farther than 0.01.
     */
    private static String aeroDockValue(AeroFlightDeckReadout readout) {
        if (readout.docking == null) {
            return "--";
        }
        if (readout.docking.locked()) {
            return "LOCKED";
        }
        // The negated comparison is also true when the distance is NaN, so a NaN distance falls
        // into the status-word branch.
        if (!readout.docking.powered() && !readout.docking.paired() || !(readout.docking.closestPairDistance() > 0.01F)) {
            // Inside this branch a paired dock reads DOCKED or LINKED by its loaded flag, and an
            // unpaired one reads SEARCH when extended, else CLEAR.
            if (readout.docking.paired()) {
                return readout.docking.loaded() ? "DOCKED" : "LINKED";
            }
            return readout.docking.extended() ? "SEARCH" : "CLEAR";
        }
        // For example a powered dock whose closest pair is 3.2 away shows its state's short label
        // followed by formatCompact(3.2).
        return readout.docking.state().shortLabel + " " + formatCompact(readout.docking.closestPairDistance());
    }

    /**
     * Navigation with a target takes priority over contraption force data; aeroNavColor uses the
     * same order, so the two must be changed together.
     */
    private static String aeroNavValue(AeroFlightDeckReadout readout) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().shortLabel + " " + formatDeckAngle(aeroPlanAngle(readout));
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.state().shortLabel;
        }
        return "--";
    }

    private static int aeroNavColor(AeroFlightDeckReadout readout, DisplayTheme theme) {
        if (readout.navigation != null && readout.navigation.hasTarget()) {
            return readout.navigation.state().color;
        }
        if (readout.contraption != null && readout.contraption.hasLiveForceData()) {
            return readout.contraption.state().color;
        }
        return theme.dim;
    }

    /**
     * Math.round on a float rounds half up to an int, so 12.5 shows as 13° and -12.5 as -12°.
     */
    private static String formatDeckAngle(float angle) {
        return Math.round(angle) + "\u00b0";
    }

    /**
     * The steam check runs before the hot check, so a name containing both reads STM; null or
     * empty names read GAS.
     */
    private static String shortGasLabel(String gasName) {
        if (gasName != null && !gasName.isEmpty()) {
            String normalized = gasName.trim().toLowerCase();
            if (normalized.contains("steam")) {
                return "STM";
            }
            if (normalized.contains("hot")) {
                return "HOT";
            }
            // The length test and the four-character cut use the name as given, while the contains
            // checks use the trimmed lower-case form.
            if (gasName.length() <= 4) {
                return gasName.toUpperCase();
            }
            return gasName.substring(0, 4).toUpperCase();
        }
        return "GAS";
    }

    /**
     * Both comparisons are strict, so a fill exactly on a threshold counts as in range; with low
     * 20 and high 80, a fill of 20 and output off gives BUFFER ZONE.
     */
    private static StateInfo describeStockpileState(float fillPercent, float lowThreshold, float highThreshold, boolean outputOn) {
        if (fillPercent < lowThreshold) {
            return new StateInfo("REFILLING", "LOW", -16724737);
        }
        if (fillPercent > highThreshold) {
            return new StateInfo("READY", "FULL", ALERT_AMBER);
        }
        if (outputOn) {
            return new StateInfo("OUTPUT ON", "ACTIVE", POWER_ON);
        }
        return new StateInfo("BUFFER ZONE", "BUFFER", SAFE_ORANGE);
    }

    /**
     * Shows the position as index/count, for example "2/3", only when more than one source is
     * cycled; a single source shows its type instead.
     */
    private static String cycleText(SourceSelection selection) {
        if (selection.cycleCount > 1) {
            return selection.cycleIndex + "/" + selection.cycleCount;
        }
        return selection.sourceType;
    }

    // Stable per-source slot, offset into the range starting at 900
    private static int trackerSlot(SourceSelection selection, int offset) {
        // sourceId must be non-null; hashCode % 700 lies in -699..699 and abs maps it to 0..699,
        // so the slot spans 900..1599 before the offset; a hash of -1405 gives 905.
        return 900 + Math.abs(selection.sourceId.hashCode() % 700) + offset;
    }

    /**
     * A channel with no samples counts as missing, so an existing but empty channel also yields
     * the fallback.
     */
    private static float valueOr(StatsDisplayPanelBE.DataChannel channel, float fallback) {
        if (channel != null && channel.getStore().getSampleCount() != 0) {
            return channel.getStore().getLatestValue();
        }
        return fallback;
    }

    /**
     * A null or empty label falls back, so callers always receive a usable string when their
     * fallback is non-null.
     */
    private static String labelOr(StatsDisplayPanelBE.DataChannel channel, String fallback) {
        if (channel != null && channel.getLabel() != null && !channel.getLabel().isEmpty()) {
            return channel.getLabel();
        }
        return fallback;
    }

    /**
     * Null text becomes an empty string; the prefix is removed only at the start and only once.
     */
    private static String stripPrefix(String text, String prefix) {
        if (text == null) {
            return "";
        }
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /**
     * Returns null unless at least one of burn, total burn, burn percent or speed exists; the
     * infinite-fuel and superheated flags alone are not enough.
     */
    private static PortableEngineReadout resolvePortableEngineReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel currentBurnChannel = findMetric(selection, "burn_time", "Current Burn");
        StatsDisplayPanelBE.DataChannel totalBurnChannel = findMetric(selection, "burn_total", "Total Burn");
        StatsDisplayPanelBE.DataChannel burnPercentChannel = findMetric(selection, "burn_pct", "Burn %");
        StatsDisplayPanelBE.DataChannel infiniteFuelChannel = findMetric(selection, "fuel_infinite", "Infinite Fuel");
        StatsDisplayPanelBE.DataChannel superheatedChannel = findMetric(selection, "superheated", "Superheated");
        StatsDisplayPanelBE.DataChannel speedChannel = findMetric(selection, "generated_speed", "Generated Speed");
        if (currentBurnChannel == null && totalBurnChannel == null && burnPercentChannel == null && speedChannel == null) {
            return null;
        }
        float currentBurn = valueOr(currentBurnChannel, 0.0F);
        // The total falls back to the current burn and is never below it, so the ratio below
        // cannot exceed 100 from these two values.
        float totalBurn = Math.max(currentBurn, valueOr(totalBurnChannel, currentBurn));
        boolean infiniteFuel = valueOr(infiniteFuelChannel, 0.0F) > 0.5F;
        boolean superheated = valueOr(superheatedChannel, 0.0F) > 0.5F;
        // Percent precedence is infinite fuel (100), then the reported percent, then the ratio;
        // current 40 and total 160 give 25.
        float burnPercent = infiniteFuel ? 100.0F
                : burnPercentChannel != null ? valueOr(burnPercentChannel, 0.0F)
                : totalBurn > 0.0F ? currentBurn * 100.0F / totalBurn : 0.0F;
        float generatedSpeed = valueOr(speedChannel, 0.0F);
        StateInfo state = describePortableEngineState(currentBurn, infiniteFuel, superheated, generatedSpeed);
        // The trend prefers speed, then percent, then current burn; if only a total-burn channel
        // exists all three are null and the first channel of the selection is used, which requires
        // channels to be non-empty.
        StatsDisplayPanelBE.DataChannel trend = speedChannel != null ? speedChannel
                : burnPercentChannel != null ? burnPercentChannel : currentBurnChannel;
        return new PortableEngineReadout(trend != null ? trend : selection.channels.get(0), currentBurn, totalBurn,
                burnPercent, generatedSpeed, infiniteFuel, superheated, state);
    }

    /**
     * Returns null unless a fuel, burn, amount, speed, RPM or stress channel exists; the state and
     * flag channels alone do not make a readout.
     */
    private static DieselEngineReadout resolveDieselEngineReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fuelPercentChannel = findMetric(selection, "fuel_fill_pct", "Fuel %");
        StatsDisplayPanelBE.DataChannel burnPercentChannel = findMetric(selection, "burn_pct", "Burn %");
        StatsDisplayPanelBE.DataChannel fuelAmountChannel = findMetric(selection, "fuel_amount", "Fuel Amount (mB)");
        StatsDisplayPanelBE.DataChannel fuelCapacityChannel = findMetric(selection, "fuel_capacity", "Fuel Capacity (mB)");
        StatsDisplayPanelBE.DataChannel speedChannel = findMetric(selection, "generated_speed", "Generated Speed",
                "Generated RPM");
        StatsDisplayPanelBE.DataChannel rpmChannel = findMetric(selection, "generated_rpm", "Generated RPM");
        StatsDisplayPanelBE.DataChannel stressChannel = findMetric(selection, "generated_stress_su", "Generated Stress (SU)");
        StatsDisplayPanelBE.DataChannel burnRateChannel = findMetric(selection, "fuel_burn_rate", "Burn Rate");
        StatsDisplayPanelBE.DataChannel remainingChannel = findMetric(selection, "remaining_burn_ticks", "Remaining Burn",
                "Current Burn");
        StatsDisplayPanelBE.DataChannel engineCountChannel = findMetric(selection, "engine_count", "Engine Blocks");
        StatsDisplayPanelBE.DataChannel runningChannel = findMetric(selection, "running", "Running");
        StatsDisplayPanelBE.DataChannel enabledChannel = findMetric(selection, "enabled", "Enabled");
        StatsDisplayPanelBE.DataChannel validFuelChannel = findMetric(selection, "valid_fuel", "Valid Fuel");
        StatsDisplayPanelBE.DataChannel redstoneChannel = findMetric(selection, "redstone_disabled", "Redstone Disabled");
        if (fuelPercentChannel == null && burnPercentChannel == null && fuelAmountChannel == null && speedChannel == null
                && rpmChannel == null && stressChannel == null) {
            return null;
        }
        float fuelAmount = valueOr(fuelAmountChannel, 0.0F);
        // Capacity defaults to the amount, so an amount of 500 with no capacity channel computes
        // to 100 percent.
        float fuelCapacity = valueOr(fuelCapacityChannel, fuelAmount);
        float fuelPercent = fuelPercentChannel != null ? valueOr(fuelPercentChannel, 0.0F)
                : burnPercentChannel != null ? valueOr(burnPercentChannel, 0.0F)
                : fuelCapacity > 0.0F ? fuelAmount * 100.0F / fuelCapacity : 0.0F;
        // Speed comes from the speed channel, else the RPM channel, else 0; the speed lookup also
        // accepts the "Generated RPM" label.
        float generatedSpeed = valueOr(speedChannel, valueOr(rpmChannel, 0.0F));
        float generatedStress = valueOr(stressChannel, 0.0F);
        float burnRate = valueOr(burnRateChannel, 0.0F);
        float remainingBurn = valueOr(remainingChannel, 0.0F);
        // At least one engine block is always reported, even when the count channel reads 0.
        float engineBlocks = Math.max(1.0F, valueOr(engineCountChannel, 1.0F));
        // A running flag or any speed above 0.01 marks the engine as running.
        boolean running = valueOr(runningChannel, 0.0F) > 0.5F || generatedSpeed > 0.01F;
        // Absent enabled or valid-fuel channels mean true; a present but empty valid-fuel channel
        // falls back to whether any fuel amount is held.
        boolean enabled = enabledChannel == null || valueOr(enabledChannel, 1.0F) > 0.5F;
        boolean validFuel = validFuelChannel == null || valueOr(validFuelChannel, fuelAmount > 0.0F ? 1.0F : 0.0F) > 0.5F;
        boolean redstoneDisabled = valueOr(redstoneChannel, 0.0F) > 0.5F;
        // The reserve totals come from the linked reserve sources rather than from this engine's
        // own channels.
        FuelReserveAggregate reserve = aggregateFuelReserve(selection);
        StateInfo state = describeDieselEngineState(running, enabled, validFuel, redstoneDisabled, fuelPercent, generatedSpeed);
        // The trend prefers speed, then RPM, then fuel percent, then fuel amount, and finally the
        // first channel of the selection.
        StatsDisplayPanelBE.DataChannel trend = speedChannel != null ? speedChannel
                : rpmChannel != null ? rpmChannel : fuelPercentChannel != null ? fuelPercentChannel : fuelAmountChannel;
        return new DieselEngineReadout(trend != null ? trend : selection.channels.get(0), fuelAmount, fuelCapacity,
                fuelPercent, reserve.amount(), reserve.capacity(), reserve.fillPercent(), reserve.links(),
                reserve.mismatch(), reserve.label(), generatedSpeed, generatedStress, burnRate, remainingBurn,
                engineBlocks, running, enabled, validFuel, redstoneDisabled, state);
    }

    /**
     * With no reserve sources the result is all zeros with the label "Fuel".
     */
    private static FuelReserveAggregate aggregateFuelReserve(SourceSelection selection) {
        if (selection != null && selection.dieselReserveSources != null && !selection.dieselReserveSources.isEmpty()) {
            float totalAmount = 0.0F;
            float totalCapacity = 0.0F;
            float totalLinks = 0.0F;
            boolean mismatch = false;
            String label = "Fuel";
            boolean mixed = false;
            for (SourceSelection reserveSource : selection.dieselReserveSources) {
                StatsDisplayPanelBE.DataChannel amountChannel = findMetric(reserveSource, "reserve_fuel_amount",
                        "Fuel Reserve (mB)");
                StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(reserveSource, "reserve_fuel_capacity",
                        "Reserve Capacity (mB)");
                StatsDisplayPanelBE.DataChannel mismatchChannel = findMetric(reserveSource, "reserve_fuel_mismatch",
                        "Reserve Mismatch");
                StatsDisplayPanelBE.DataChannel linksChannel = findMetric(reserveSource, "reserve_links", "Reserve Links");
                if (amountChannel == null && capacityChannel == null) {
                    continue;
                }
                float amount = valueOr(amountChannel, 0.0F);
                totalAmount += amount;
                // Each source adds a capacity of at least its own amount, and each counts as at
                // least one link.
                totalCapacity += Math.max(amount, valueOr(capacityChannel, amount));
                totalLinks += Math.max(1.0F, valueOr(linksChannel, 1.0F));
                // One flagged source is enough to mark the whole aggregate as mismatched.
                mismatch |= valueOr(mismatchChannel, 0.0F) > 0.5F;
                String sourceLabel = reserveFuelLabel(amountChannel, reserveSource.label);
                // The running link total stays at 1 or below only for a single-link first source,
                // which adopts its label; every later source is compared to that label and any
                // difference switches to "Mixed Fuel".
                if (totalLinks <= 1.0F) {
                    label = sourceLabel;
                    continue;
                }
                if (!label.equals(sourceLabel)) {
                    mixed = true;
                }
            }
            if (mixed) {
                label = "Mixed Fuel";
            }
            // Fill is clamped to 0..100; for example 300 of 1000 plus 200 of 1000 gives 500 of
            // 2000, which is 25 percent.
            float fillPercent = totalCapacity > 0.0F ? Math.max(0.0F, Math.min(100.0F, totalAmount * 100.0F / totalCapacity)) : 0.0F;
            return new FuelReserveAggregate(totalAmount, totalCapacity, fillPercent, totalLinks, mismatch, label);
        }
        return new FuelReserveAggregate(0.0F, 0.0F, 0.0F, 0.0F, false, "Fuel");
    }

    /**
     * Falls back from the channel label to the source label to "Fuel Reserve", then strips the
     * unit suffixes, so "Diesel Reserve (mB)" becomes "Diesel" and an empty result becomes "Fuel".
     */
    private static String reserveFuelLabel(StatsDisplayPanelBE.DataChannel channel, String sourceLabel) {
        String label = labelOr(channel, sourceLabel != null && !sourceLabel.isEmpty() ? sourceLabel : "Fuel Reserve")
                .replace(" Reserve (mB)", "").replace(" (mB)", "").trim();
        return label.isEmpty() ? "Fuel" : label;
    }

    // Picks the readout with the highest activity score
    private static PortableEngineReadout chooseEngineReadout(PortableEngineReadout... readouts) {
        PortableEngineReadout best = null;
        float bestScore = -1.0F;
        for (PortableEngineReadout candidate : readouts) {
            if (candidate != null) {
                float score = Math.abs(candidate.generatedSpeed()) * 2.0F + candidate.burnPercent()
                        + Math.min(100.0F, candidate.currentBurn());
                // The strict comparison keeps the earlier readout on a tie; null entries are
                // skipped, and all-null input returns null.
                if (best == null || score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Returns null unless one of fluid percent, tank fill, fluid amount, progress, heat, oil or
     * valve exists.
     */
    private static DieselProcessReadout resolveDieselProcessReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fluidPercentChannel = findMetric(selection, "fluid_fill_pct", "Fluid %", "Tank Fill %");
        StatsDisplayPanelBE.DataChannel tankFillChannel = findMetric(selection, "tank_fill", "Tank Fill %");
        StatsDisplayPanelBE.DataChannel fluidAmountChannel = findMetric(selection, "fluid_amount", "Fluid Amount (mB)");
        StatsDisplayPanelBE.DataChannel fluidCapacityChannel = findMetric(selection, "fluid_capacity", "Fluid Capacity (mB)",
                "Tank Capacity (mB)");
        StatsDisplayPanelBE.DataChannel progressChannel = findMetric(selection, "process_progress_pct", "Process %");
        StatsDisplayPanelBE.DataChannel processingChannel = findMetric(selection, "processing", "Processing");
        StatsDisplayPanelBE.DataChannel heatChannel = findMetric(selection, "heat_level", "Heat Level", "Burner Heat");
        StatsDisplayPanelBE.DataChannel burnerHeatChannel = findMetric(selection, "burner_heat", "Burner Heat");
        StatsDisplayPanelBE.DataChannel oilChannel = findMetric(selection, "oil_remaining_mb", "Oil Remaining (mB)");
        StatsDisplayPanelBE.DataChannel pumpjackStartedChannel = findMetric(selection, "pumpjack_started", "Pumpjack Started");
        StatsDisplayPanelBE.DataChannel pumpjackValidChannel = findMetric(selection, "pumpjack_valid", "Pipe Valid");
        StatsDisplayPanelBE.DataChannel pipeLengthChannel = findMetric(selection, "pipe_length", "Pipe Length");
        StatsDisplayPanelBE.DataChannel valveChannel = findMetric(selection, "valve_pct", "Valve %");
        StatsDisplayPanelBE.DataChannel towerWidthChannel = findMetric(selection, "tower_width", "Tower Width");
        StatsDisplayPanelBE.DataChannel towerHeightChannel = findMetric(selection, "tower_height", "Tower Height");
        StatsDisplayPanelBE.DataChannel towerBlocksChannel = findMetric(selection, "tower_blocks", "Tower Tanks",
                "Barrel Blocks");
        StatsDisplayPanelBE.DataChannel barrelBlocksChannel = findMetric(selection, "barrel_blocks", "Barrel Blocks");
        if (fluidPercentChannel == null && tankFillChannel == null && fluidAmountChannel == null && progressChannel == null
                && heatChannel == null && oilChannel == null && valveChannel == null) {
            return null;
        }
        float fluidAmount = valueOr(fluidAmountChannel, 0.0F);
        // As with diesel fuel, a missing capacity defaults to the amount, so the derived fill
        // reads 100 percent.
        float fluidCapacity = valueOr(fluidCapacityChannel, fluidAmount);
        float fluidPercent = fluidPercentChannel != null ? valueOr(fluidPercentChannel, 0.0F)
                : tankFillChannel != null ? valueOr(tankFillChannel, 0.0F)
                : fluidCapacity > 0.0F ? fluidAmount * 100.0F / fluidCapacity : 0.0F;
        float processPercent = valueOr(progressChannel, 0.0F);
        // The source type selects the pumping rule and is passed to describeDieselProcessState, so
        // the exact type string matters.
        String kind = selection != null ? selection.sourceType : "Diesel Plant";
        float oilRemaining = valueOr(oilChannel, 0.0F);
        // A started pumpjack with a valid pipe and oil left counts as processing
        boolean pumping = "Oil Pumpjack".equals(kind) && valueOr(pumpjackStartedChannel, 0.0F) > 0.5F
                && valueOr(pumpjackValidChannel, 1.0F) > 0.5F && oilRemaining > 0.0F;
        boolean processing = valueOr(processingChannel, 0.0F) > 0.5F || processPercent > 0.0F || pumping;
        // Heat comes from the heat channel, else the burner heat channel; the heat lookup also
        // accepts the "Burner Heat" label.
        float heatLevel = valueOr(heatChannel, valueOr(burnerHeatChannel, 0.0F));
        float pipeLength = valueOr(pipeLengthChannel, 0.0F);
        float towerWidth = Math.max(1.0F, valueOr(towerWidthChannel, 1.0F));
        // Height falls back from tower height to tower block count to 1, and is never below 1.
        float towerHeight = Math.max(1.0F, valueOr(towerHeightChannel, valueOr(towerBlocksChannel, 1.0F)));
        float valvePercent = valueOr(valveChannel, 0.0F);
        // The tank count prefers tower blocks over barrel blocks; the tower-blocks lookup also
        // accepts the "Barrel Blocks" label.
        float tankCount = Math.max(1.0F, valueOr(towerBlocksChannel, valueOr(barrelBlocksChannel, 1.0F)));
        StateInfo state = describeDieselProcessState(kind, processing, fluidPercent, heatLevel, oilRemaining, valvePercent);
        // The trend prefers process progress, then fluid percent, tank fill, fluid amount and oil,
        // and finally the first channel of the selection.
        StatsDisplayPanelBE.DataChannel trend = progressChannel != null ? progressChannel
                : fluidPercentChannel != null ? fluidPercentChannel
                : tankFillChannel != null ? tankFillChannel : fluidAmountChannel != null ? fluidAmountChannel : oilChannel;
        return new DieselProcessReadout(trend != null ? trend : selection.channels.get(0), kind, fluidAmount,
                fluidCapacity, fluidPercent, processPercent, processing, heatLevel, oilRemaining, pipeLength,
                towerWidth, towerHeight, valvePercent, 0.0F, tankCount, state);
    }

    /**
     * Returns null unless an axis, horizontal, redstone or signed-redstone channel exists; the
     * heading channels are only read after that check.
     */
    private static VelocityReadout resolveVelocityReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel axisChannel = findMetric(selection, "adjusted_velocity", "Adjusted Velocity");
        StatsDisplayPanelBE.DataChannel horizontalChannel = findMetric(selection, "horizontal_velocity", "Horizontal Velocity");
        StatsDisplayPanelBE.DataChannel redstoneChannel = findMetric(selection, "redstone_strength", "Redstone Strength");
        StatsDisplayPanelBE.DataChannel signedChannel = findMetric(selection, "signed_redstone", "Signed Redstone");
        if (axisChannel == null && horizontalChannel == null && redstoneChannel == null && signedChannel == null) {
            return null;
        }
        float axisVelocity = valueOr(axisChannel, 0.0F);
        // NaN marks a missing horizontal channel, while a present but empty one reads 0.
        float horizontalVelocity = horizontalChannel != null ? valueOr(horizontalChannel, 0.0F) : Float.NaN;
        float redstoneStrength = valueOr(redstoneChannel, 0.0F);
        // Without a signed channel the strength takes the sign of the axis velocity, so axis -2
        // and strength 9 give -9; zero velocity counts as positive.
        float signedRedstone = valueOr(signedChannel, axisVelocity >= 0.0F ? redstoneStrength : -redstoneStrength);
        StateInfo state = describeVelocityState(axisVelocity, horizontalVelocity, signedRedstone);
        StatsDisplayPanelBE.DataChannel trend = horizontalChannel != null ? horizontalChannel
                : axisChannel != null ? axisChannel : redstoneChannel;
        StatsDisplayPanelBE.DataChannel yawChannel = findMetric(selection, "heading_yaw", "Heading Yaw");
        StatsDisplayPanelBE.DataChannel forwardXChannel = findMetric(selection, "forward_x", "Forward X");
        StatsDisplayPanelBE.DataChannel forwardZChannel = findMetric(selection, "forward_z", "Forward Z");
        StatsDisplayPanelBE.DataChannel sourceChannel = findMetric(selection, "heading_source", "Heading Source");
        StatsDisplayPanelBE.DataChannel confidenceChannel = findMetric(selection, "heading_confidence", "Heading Confidence");
        StatsDisplayPanelBE.DataChannel assistChannel = findMetric(selection, "velocity_fallback", "Velocity Assist Ready");
        // Yaw and forward parts become NaN when their channels are missing, which makes
        // hasForwardVector false.
        return new VelocityReadout(trend != null ? trend : selection.channels.get(0), axisVelocity, horizontalVelocity,
                redstoneStrength, signedRedstone, yawChannel != null ? valueOr(yawChannel, 0.0F) : Float.NaN,
                forwardXChannel != null ? valueOr(forwardXChannel, 0.0F) : Float.NaN,
                forwardZChannel != null ? valueOr(forwardZChannel, 0.0F) : Float.NaN,
                stripPrefix(labelOr(sourceChannel, "Heading Source: Unavailable"), "Heading Source: "),
                valueOr(confidenceChannel != null ? confidenceChannel : sourceChannel, 0.0F),
                valueOr(assistChannel, 0.0F) > 0.5F, state);
    }

    /**
     * Builds a gimbal readout only when an X or Z angle channel exists. The missing one of the
     * pair reads as zero.
     */
    private static GimbalReadout resolveGimbalReadout(SourceSelection source) {
        DataChannel degX = findMetric(source, "x_angle", "X Angle");
        DataChannel degZ = findMetric(source, "z_angle", "Z Angle");
        if (degX == null && degZ == null) {
            return null;
        }

        float angleX = valueOr(degX, 0.0F);
        float angleZ = valueOr(degZ, 0.0F);
        DataChannel pitch = findMetric(source, "attitude_pitch", "Attitude Pitch");
        DataChannel bank = findMetric(source, "attitude_bank", "Attitude Bank");
        DataChannel yaw = findMetric(source, "attitude_yaw", "Attitude Yaw");
        DataChannel forwardX = findMetric(source, "forward_x", "Forward X");
        DataChannel forwardZ = findMetric(source, "forward_z", "Forward Z");
        DataChannel headingSource = findMetric(source, "heading_source", "Heading Source");
        DataChannel headingConfidence = findMetric(source, "heading_confidence", "Heading Confidence");
        // Optional attitude and forward-vector values become NaN when their channel is absent,
        // which keeps "no data" apart from a genuine zero. A present pitch or bank channel falls
        // back to the raw X or Z angle instead.
        float pitchDeg = pitch != null ? valueOr(pitch, angleX) : Float.NaN;
        float bankDeg = bank != null ? valueOr(bank, angleZ) : Float.NaN;
        float yawDeg = yaw != null ? valueOr(yaw, 0.0F) : Float.NaN;
        float forward = forwardX != null ? valueOr(forwardX, 0.0F) : Float.NaN;
        float right = forwardZ != null ? valueOr(forwardZ, 0.0F) : Float.NaN;
        // With no heading_source channel the label defaults to "Body +Z" after the prefix is
        // stripped.
        String headingSourceLabel = stripPrefix(labelOr(headingSource, "Heading Source: Body +Z"), "Heading Source: ");
        // Confidence comes from its own channel when present, otherwise from the heading_source
        // channel's value, and otherwise zero.
        float headingConfidenceValue = valueOr(headingConfidence != null ? headingConfidence : headingSource, 0.0F);
        return new GimbalReadout(
            angleX,
            angleZ,
            pitchDeg,
            bankDeg,
            yawDeg,
            forward,
            right,
            headingSourceLabel,
            headingConfidenceValue,
            valueOr(findMetric(source, "power_down", "Power Down"), 0.0F),
            valueOr(findMetric(source, "power_up", "Power Up"), 0.0F),
            valueOr(findMetric(source, "power_north", "Power North"), 0.0F),
            valueOr(findMetric(source, "power_south", "Power South"), 0.0F),
            valueOr(findMetric(source, "power_west", "Power West"), 0.0F),
            valueOr(findMetric(source, "power_east", "Power East"), 0.0F),
            describeGimbalState(angleX, angleZ)
        );
    }

    /**
     * Returns null only when all six altimeter channels are missing. Any single one is enough to
     * produce a readout, with the rest reading zero.
     */
    private static AltitudeReadout resolveAltitudeReadout(SourceSelection source) {
        DataChannel worldHeight = findMetric(source, "world_height", "World Height");
        DataChannel normalizedHeight = findMetric(source, "normalized_height", "Normalized Height");
        DataChannel bandMinHeight = findMetric(source, "band_min_height", "Band Min Height");
        DataChannel bandMaxHeight = findMetric(source, "band_max_height", "Band Max Height");
        DataChannel airPressure = findMetric(source, "air_pressure", "Air Pressure");
        DataChannel signal = findMetric(source, "signal", "Signal");
        if (worldHeight == null && normalizedHeight == null && bandMinHeight == null && bandMaxHeight == null && airPressure == null && signal == null) {
            return null;
        }

        float pressure = valueOr(airPressure, 0.0F);
        // The vertical rate is read from the world height store only once it holds two or more
        // samples. With fewer samples, or with no world height channel, the readout reports a rate
        // of zero.
        float velocity = worldHeight != null && worldHeight.getStore().getSampleCount() >= 2
            ? worldHeight.getStore().getRateOfChange()
            : 0.0F;
        return new AltitudeReadout(
            valueOr(worldHeight, 0.0F),
            valueOr(normalizedHeight, 0.0F),
            valueOr(bandMinHeight, 0.0F),
            valueOr(bandMaxHeight, 0.0F),
            pressure,
            valueOr(signal, 0.0F),
            velocity,
            describeAltitudeState(pressure)
        );
    }

    /**
     * The null check covers nine channels but not pair_x, pair_y or pair_z, so a source exposing
     * only pair coordinates yields null.
     */
    private static DockingReadout resolveDockingReadout(SourceSelection source) {
        DataChannel paired = findMetric(source, "paired", "Paired");
        DataChannel locked = findMetric(source, "locked", "Locked");
        DataChannel pairLoaded = findMetric(source, "pair_loaded", "Pair Loaded");
        DataChannel extended = findMetric(source, "extended", "Extended");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel pairDistance = findMetric(source, "closest_pair_distance", "Closest Pair Distance");
        DataChannel stateChannel = findMetric(source, "connector_state", "State");
        DataChannel pairSublevel = findMetric(source, "pair_sublevel", "Sublevel");
        DataChannel pairPosition = findMetric(source, "pair_position", "Position");
        if (paired == null && locked == null && pairLoaded == null && extended == null && powered == null && pairDistance == null && stateChannel == null && pairSublevel == null && pairPosition == null) {
            return null;
        }

        // Flags are true only for values strictly above 0.5. A missing channel or a value of
        // exactly 0.5 gives false.
        boolean isPaired = valueOr(paired, 0.0F) > 0.5F;
        boolean loaded = valueOr(pairLoaded, 0.0F) > 0.5F;
        boolean isLocked = valueOr(locked, 0.0F) > 0.5F;
        boolean isExtended = valueOr(extended, 0.0F) > 0.5F;
        boolean isPowered = valueOr(powered, 0.0F) > 0.5F;
        // The stripped state text is passed to describeDockingState along with the flags, so that
        // text and the five booleans must be resolved before the record is built.
        String stateLabel = stripPrefix(labelOr(stateChannel, "State: --"), "State: ");
        return new DockingReadout(
            isPaired,
            loaded,
            isLocked,
            isExtended,
            isPowered,
            valueOr(pairDistance, 0.0F),
            stateLabel,
            valueOr(findMetric(source, "pair_x", "Pair X"), 0.0F),
            valueOr(findMetric(source, "pair_y", "Pair Y"), 0.0F),
            valueOr(findMetric(source, "pair_z", "Pair Z"), 0.0F),
            labelOr(pairSublevel, "Sublevel: --"),
            labelOr(pairPosition, "Position: --"),
            describeDockingState(stateLabel, isPowered, isPaired, loaded, isLocked, isExtended)
        );
    }

    /**
     * Shared by hot-air burners and multi-gas emitters. It returns null only when all fourteen
     * emitter channels are absent.
     */
    private static HotAirBurnerReadout resolveHotAirBurnerReadout(SourceSelection source) {
        DataChannel signalStrength = findMetric(source, "signal_strength", "Signal Strength");
        DataChannel gasOutput = findMetric(source, "gas_output", "Gas Output");
        DataChannel targetVolume = findMetric(source, "gas_target_volume", "Target Volume");
        DataChannel capacityVolume = findMetric(source, "gas_capacity_volume", "Capacity");
        DataChannel outputPct = findMetric(source, "output_pct", "Output %");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel canOutput = findMetric(source, "can_output", "Can Output");
        DataChannel predictedFillPct = findMetric(source, "predicted_pct", "Predicted Fill %");
        DataChannel emitterEfficiency = findMetric(source, "emitter_efficiency", "Emitter Efficiency");
        DataChannel gasType = findMetric(source, "gas_type", "Gas");
        DataChannel balloonPresent = findMetric(source, "balloon_present", "Balloon Attached");
        DataChannel balloonFillPct = findMetric(source, "balloon_fill_pct", "Balloon Fill %");
        DataChannel balloonTargetPct = findMetric(source, "balloon_target_pct", "Balloon Target %");
        DataChannel balloonLift = findMetric(source, "balloon_lift", "Balloon Lift");
        // Every channel counts here, including balloon-only ones, so a source reporting just
        // balloon data still produces an emitter readout.
        if (signalStrength == null && gasOutput == null && targetVolume == null
            && capacityVolume == null && outputPct == null && powered == null
            && canOutput == null && predictedFillPct == null && emitterEfficiency == null
            && gasType == null && balloonPresent == null && balloonFillPct == null
            && balloonTargetPct == null && balloonLift == null) {
            return null;
        }

        float signalStrengthValue = valueOr(signalStrength, 0.0F);
        float gasOutputValue = valueOr(gasOutput, 0.0F);
        float targetVolumeValue = valueOr(targetVolume, 0.0F);
        float capacityVolumeValue = valueOr(capacityVolume, 0.0F);
        float outputPctValue = valueOr(outputPct, 0.0F);
        // Without a powered channel, power is inferred from signal strength. For example, a signal
        // of 3 gives powered true, while a signal of 0.5 or less gives false.
        boolean poweredValue = valueOr(powered, signalStrengthValue) > 0.5F;
        boolean canOutputValue = valueOr(canOutput, 0.0F) > 0.5F;
        boolean balloonPresentValue = valueOr(balloonPresent, 0.0F) > 0.5F;
        float balloonFillPctValue = valueOr(balloonFillPct, 0.0F);
        float balloonTargetPctValue = valueOr(balloonTargetPct, 0.0F);
        float predictedFillPctValue = valueOr(predictedFillPct, 0.0F);
        float balloonLiftValue = valueOr(balloonLift, 0.0F);
        float emitterEfficiencyValue = valueOr(emitterEfficiency, 0.0F);
        // An absent gas channel yields the text "--".
        String gasLabel = stripPrefix(labelOr(gasType, "Gas: --"), "Gas: ");

        return new HotAirBurnerReadout(
            gasLabel,
            signalStrengthValue,
            gasOutputValue,
            targetVolumeValue,
            capacityVolumeValue,
            poweredValue,
            canOutputValue,
            balloonPresentValue,
            balloonFillPctValue,
            balloonTargetPctValue,
            predictedFillPctValue,
            balloonLiftValue,
            outputPctValue,
            emitterEfficiencyValue,
            describeHotAirBurnerState(poweredValue, canOutputValue, balloonPresentValue, outputPctValue, balloonFillPctValue, balloonTargetPctValue, balloonLiftValue)
        );
    }

    /**
     * findMetric is given an id followed by one or more labels here, so a channel can be matched
     * under several names, such as "Propulsion Force" or "Propulsion (pN)".
     */
    private static ContraptionInfoReadout resolveContraptionInfoReadout(SourceSelection source) {
        DataChannel propulsion = findMetric(source, "propulsion", "Propulsion Force", "Propulsion (pN)");
        DataChannel gravity = findMetric(source, "gravity", "Weight Load", "Gravity (pN)");
        DataChannel drag = findMetric(source, "drag", "Drag Force", "Drag (pN)");
        DataChannel levitation = findMetric(source, "levitation", "Levitation Force", "Levitation (pN)");
        DataChannel balloonLift = findMetric(source, "balloon_lift", "Balloon Buoyancy", "Balloon Lift (pN)");
        DataChannel lift = findMetric(source, "lift", "Aerodynamic Lift", "Lift (pN)");
        DataChannel magneticForce = findMetric(source, "magnetic_force", "Magnetic Force", "Magnetic Force (pN)");
        DataChannel otherForce = findMetric(source, "other_force", "Other Force");
        DataChannel support = findMetric(source, "support", "Support Force");
        DataChannel forwardThrust = findMetric(source, "forward_thrust", "Forward Thrust");
        DataChannel verticalMargin = findMetric(source, "vertical_margin", "Net Vertical");
        DataChannel forwardMargin = findMetric(source, "forward_margin", "Forward Margin");
        DataChannel reverseForce = findMetric(source, "reverse_force", "Braking Force");
        DataChannel downforce = findMetric(source, "downforce", "Downforce");
        DataChannel propulsionSupport = findMetric(source, "propulsion_support", "Prop Support");
        DataChannel levitationSupport = findMetric(source, "levitation_support", "Levitation Support");
        DataChannel balloonSupport = findMetric(source, "balloon_support", "Balloon Support");
        DataChannel aeroSupport = findMetric(source, "aero_support", "Aero Support");
        DataChannel magneticSupport = findMetric(source, "magnetic_support", "Magnetic Support");
        DataChannel otherSupport = findMetric(source, "other_support", "Other Support");
        DataChannel axisMode = findMetric(source, "axis_mode", "Axis");
        DataChannel directionalCoverage = findMetric(source, "directional_coverage", "Directional Share");
        DataChannel totalMass = findMetric(source, "total_mass", "Contraption Mass", "Total Mass (kpg)");
        // Only the fifteen force and mass channels decide whether a readout exists. The per-source
        // support channels, axis mode and directional coverage alone never produce one.
        if (propulsion == null && gravity == null && drag == null && levitation == null && balloonLift == null
            && lift == null && magneticForce == null && otherForce == null && support == null && forwardThrust == null
            && verticalMargin == null && forwardMargin == null && reverseForce == null && downforce == null
            && totalMass == null) {
            return null;
        }

        float propulsionValue = valueOr(propulsion, 0.0F);
        float gravityValue = valueOr(gravity, 0.0F);
        float dragValue = valueOr(drag, 0.0F);
        float levitationValue = valueOr(levitation, 0.0F);
        float balloonLiftValue = valueOr(balloonLift, 0.0F);
        float liftValue = valueOr(lift, 0.0F);
        float magneticForceValue = valueOr(magneticForce, 0.0F);
        float otherForceValue = valueOr(otherForce, 0.0F);
        // Several totals fall back to figures built from the raw forces. For example, levitation
        // 200, balloon 50 and lift 30 give support 280 when no support channel exists. Magnetic
        // force is not part of that sum.
        float supportValue = valueOr(support, levitationValue + balloonLiftValue + liftValue);
        float forwardThrustValue = valueOr(forwardThrust, propulsionValue);
        // The margins fall back to differences. Support 280 against gravity 300 gives a vertical
        // margin of -20. Thrust, which defaults to propulsion, minus drag gives the forward
        // margin, and braking force defaults to drag.
        float verticalMarginValue = valueOr(verticalMargin, supportValue - gravityValue);
        float forwardMarginValue = valueOr(forwardMargin, forwardThrustValue - dragValue);
        float reverseForceValue = valueOr(reverseForce, dragValue);
        float downforceValue = valueOr(downforce, 0.0F);
        float propulsionSupportValue = valueOr(propulsionSupport, 0.0F);
        // The support breakdown for levitation, balloon and aero defaults to the matching raw
        // force. Propulsion, magnetic and other support default to zero.
        float levitationSupportValue = valueOr(levitationSupport, levitationValue);
        float balloonSupportValue = valueOr(balloonSupport, balloonLiftValue);
        float aeroSupportValue = valueOr(aeroSupport, liftValue);
        float magneticSupportValue = valueOr(magneticSupport, 0.0F);
        float otherSupportValue = valueOr(otherSupport, 0.0F);
        float totalMassValue = valueOr(totalMass, 0.0F);
        // Coverage defaults to 100, so a missing channel counts as full coverage. The state check
        // later treats 99.5 or more as complete.
        float directionalCoverageValue = valueOr(directionalCoverage, 100.0F);
        String axisModeValue = stripPrefix(labelOr(axisMode, "Axis: LEGACY"), "Axis: ");
        // Axis confidence reads the axis channel's value. Without that channel, it is 0 in the
        // LEGACY default mode and 100 otherwise.
        float axisConfidenceValue = valueOr(axisMode, "LEGACY".equals(axisModeValue) ? 0.0F : 100.0F);
        // When no heading_source channel exists, the heading label falls back to the axis mode
        // text. For example, axis mode "LEGACY" shows as heading "LEGACY".
        String headingSourceLabel = stripPrefix(
            labelOr(findMetric(source, "heading_source", "Heading Source"), "Heading Source: " + axisModeValue),
            "Heading Source: "
        );

        // The state description receives two booleans: whether directional coverage is complete,
        // and whether the axis mode is anything other than "UNRESOLVED".
        return new ContraptionInfoReadout(
            propulsionValue, gravityValue, dragValue, levitationValue, balloonLiftValue, liftValue, magneticForceValue,
            otherForceValue, supportValue, forwardThrustValue, verticalMarginValue,
            forwardMarginValue, reverseForceValue, downforceValue, propulsionSupportValue,
            levitationSupportValue, balloonSupportValue, aeroSupportValue, magneticSupportValue,
            otherSupportValue, totalMassValue, axisModeValue, axisConfidenceValue, headingSourceLabel,
            describeContraptionInfoState(
                gravityValue,
                supportValue,
                verticalMarginValue,
                forwardThrustValue,
                forwardMarginValue,
                reverseForceValue,
                magneticForceValue,
                totalMassValue,
                directionalCoverageValue >= 99.5F,
                !"UNRESOLVED".equals(axisModeValue)
            )
        );
    }

    /**
     * Picks the single emitter to show when both a hot-air burner and a multi-gas emitter may be
     * present. A null side simply yields the other side, and two nulls yield null.
     */
    private static HotAirBurnerReadout chooseLiftEmitterReadout(HotAirBurnerReadout hotAirBurner,
                                                               HotAirBurnerReadout multiGasEmitter) {
        if (hotAirBurner == null) {
            return multiGasEmitter;
        }
        if (multiGasEmitter == null) {
            return hotAirBurner;
        }
        // The comparison is strict, so equal scores keep the hot-air burner.
        return liftEmitterScore(multiGasEmitter) > liftEmitterScore(hotAirBurner) ? multiGasEmitter : hotAirBurner;
    }

    // Ranks emitters: output capability first, then power and balloon, then raw lift and gas figures.
    private static float liftEmitterScore(HotAirBurnerReadout readout) {
        // A null readout scores -1, below any real readout, since every term added below is a
        // bonus or a figure that defaults to zero when absent. chooseLiftEmitterReadout never
        // reaches this branch, because it handles nulls before scoring.
        if (readout == null) {
            return -1.0F;
        }
        // The flag bonuses of 100, 25 and 10 usually dominate, and the raw figures break ties
        // between similar emitters. For example, an emitter that can output and is powered, has no
        // balloon, gas output 2, target 40 and capacity 100 scores 100 + 25 + 2 + 10 + 10 = 147.
        float score = 0.0F;
        if (readout.canOutput()) {
            score += 100.0F;
        }
        if (readout.powered()) {
            score += 25.0F;
        }
        if (readout.balloonPresent()) {
            score += 10.0F;
        }
        score += readout.balloonLift();
        score += readout.gasOutput();
        score += readout.targetVolume() * 0.25F;
        score += readout.capacityVolume() * 0.1F;
        return score;
    }

    /**
     * Returns null only when all seven steering channels are missing.
     */
    private static SteeringReadout resolveSteeringReadout(SourceSelection source) {
        DataChannel angle = findMetric(source, "angle", "Angle");
        DataChannel targetAngle = findMetric(source, "target_angle", "Target");
        DataChannel pendingTarget = findMetric(source, "pending_target", "Pending Target");
        DataChannel generatedSpeed = findMetric(source, "generated_speed", "Generated Speed");
        DataChannel logicalSpeed = findMetric(source, "logical_speed", "Logical Speed");
        DataChannel held = findMetric(source, "held", "Held");
        DataChannel inUse = findMetric(source, "in_use", "In Use");
        if (angle == null && targetAngle == null && pendingTarget == null && generatedSpeed == null && logicalSpeed == null && held == null && inUse == null) {
            return null;
        }

        float angleValue = valueOr(angle, 0.0F);
        // Targets fall back in a chain: a missing target equals the current angle, and a missing
        // pending target equals the resolved target. A wheel reporting only its angle therefore
        // shows no difference between its angles.
        float targetValue = valueOr(targetAngle, angleValue);
        float pendingValue = valueOr(pendingTarget, targetValue);
        float generatedSpeedValue = valueOr(generatedSpeed, 0.0F);
        float logicalSpeedValue = valueOr(logicalSpeed, 0.0F);
        // Held and in-use are thresholded above 0.5, and both default to false.
        boolean heldValue = valueOr(held, 0.0F) > 0.5F;
        boolean inUseValue = valueOr(inUse, 0.0F) > 0.5F;
        return new SteeringReadout(
            angleValue,
            targetValue,
            pendingValue,
            generatedSpeedValue,
            logicalSpeedValue,
            heldValue,
            inUseValue,
            describeSteeringState(angleValue, targetValue, pendingValue, generatedSpeedValue, logicalSpeedValue, heldValue, inUseValue)
        );
    }

    /**
     * Any one of the four laser channels is enough to build a readout.
     */
    private static LaserReadout resolveLaserReadout(SourceSelection source) {
        DataChannel currentPower = findMetric(source, "current_power", "Current Power");
        DataChannel hitDistance = findMetric(source, "closest_hit_distance", "Closest Hit Distance");
        DataChannel hitPresent = findMetric(source, "hit_present", "Hit Present");
        DataChannel powered = findMetric(source, "powered", "Powered");
        if (currentPower == null && hitDistance == null && hitPresent == null && powered == null) {
            return null;
        }

        float currentPowerValue = valueOr(currentPower, 0.0F);
        boolean hitPresentValue = valueOr(hitPresent, 0.0F) > 0.5F;
        // With no powered channel, any current power above 0.5 counts as powered.
        boolean poweredValue = valueOr(powered, currentPowerValue) > 0.5F;
        float hitDistanceValue = valueOr(hitDistance, 0.0F);
        return new LaserReadout(currentPowerValue, hitDistanceValue, hitPresentValue, poweredValue, describeLaserState(poweredValue, hitPresentValue, currentPowerValue));
    }

    /**
     * Returns null only when all five optical channels are missing.
     */
    private static OpticalReadout resolveOpticalReadout(SourceSelection source) {
        DataChannel rayDistance = findMetric(source, "ray_distance", "Ray Distance");
        DataChannel hitDistance = findMetric(source, "hit_block_distance", "Hit Distance");
        DataChannel hitPresent = findMetric(source, "hit_present", "Hit Present");
        DataChannel powered = findMetric(source, "powered", "Powered");
        DataChannel hitBlock = findMetric(source, "hit_block", "Block");
        if (rayDistance == null && hitDistance == null && hitPresent == null && powered == null && hitBlock == null) {
            return null;
        }

        boolean hitPresentValue = valueOr(hitPresent, 0.0F) > 0.5F;
        // Unlike the laser resolver, a missing powered channel here always reads as unpowered,
        // with no inference from other channels.
        boolean poweredValue = valueOr(powered, 0.0F) > 0.5F;
        String hitBlockValue = labelOr(hitBlock, "Block: --");
        return new OpticalReadout(
            valueOr(rayDistance, 0.0F),
            valueOr(hitDistance, 0.0F),
            hitPresentValue,
            poweredValue,
            stripPrefix(hitBlockValue, "Block: "),
            describeOpticalState(poweredValue, hitPresentValue)
        );
    }

    /**
     * Returns null only when all four distance and angle metrics are absent; target offsets and
     * power signals alone never produce a readout.
     */
    private static NavigationReadout resolveNavigationReadout(SourceSelection sel) {
        DataChannel dist = findMetric(sel, "distance_to_target", "Distance to Target");
        DataChannel last = findMetric(sel, "last_distance_to_target", "Last Distance");
        DataChannel delta = findMetric(sel, "distance_delta", "Distance Delta");
        DataChannel rel = findMetric(sel, "relative_angle", "Relative Angle");
        if (dist == null && last == null && delta == null && rel == null) {
            return null;
        }
        float distance = valueOr(dist, 0.0F);
        // Fallbacks chain: a missing last distance takes the current distance, and a missing delta
        // is then computed from the two, so distance 50 with neither bound gives last 50 and delta
        // 0.
        float lastDistance = valueOr(last, distance);
        float distanceDelta = valueOr(delta, distance - lastDistance);
        float relativeAngle = valueOr(rel, 0.0F);
        // Angles above 180 become negative; 270 becomes -90, while exactly 180 stays 180.
        float signedAngle = relativeAngle > 180.0F ? relativeAngle - 360.0F : relativeAngle;
        float dx = valueOr(findMetric(sel, "target_dx", "Target Delta X"), 0.0F);
        float dz = valueOr(findMetric(sel, "target_dz", "Target Delta Z"), 0.0F);
        float down = valueOr(findMetric(sel, "power_down", "Power Down"), 0.0F);
        float up = valueOr(findMetric(sel, "power_up", "Power Up"), 0.0F);
        float north = valueOr(findMetric(sel, "power_north", "Power North"), 0.0F);
        float south = valueOr(findMetric(sel, "power_south", "Power South"), 0.0F);
        float west = valueOr(findMetric(sel, "power_west", "Power West"), 0.0F);
        float east = valueOr(findMetric(sel, "power_east", "Power East"), 0.0F);
        float maxSignal = Math.max(Math.max(down, up), Math.max(Math.max(north, south), Math.max(west, east)));
        // A target counts as present if either distance exceeds 0.01 or any directional power is
        // above zero, so a zero-distance reading with a live signal still shows a target.
        boolean hasTarget = distance > 0.01F || lastDistance > 0.01F || maxSignal > 0.0F;
        StateInfo state = describeNavigationState(hasTarget, distanceDelta, signedAngle, maxSignal);
        return new NavigationReadout(distance, lastDistance, distanceDelta, relativeAngle, signedAngle,
                dx, dz, down, up, north, south, west, east, hasTarget, state);
    }

    /**
     * Returns null only when the text, length, key and powered metrics are all absent.
     */
    private static LinkedTypewriterReadout resolveLinkedTypewriterReadout(SourceSelection sel) {
        DataChannel text = findMetric(sel, "typed_text", "Text");
        DataChannel typedLength = findMetric(sel, "typed_length", "Typed Length");
        DataChannel activeKeys = findMetric(sel, "active_keys", "Active Keys");
        DataChannel powered = findMetric(sel, "powered", "Powered");
        if (text == null && typedLength == null && activeKeys == null && powered == null) {
            return null;
        }
        float typedCount = valueOr(typedLength, 0.0F);
        float activeCount = valueOr(activeKeys, 0.0F);
        // Text is present when the typed length exceeds 0.5 or the text channel's own value does,
        // so either channel alone can signal an entry.
        boolean hasText = typedCount > 0.5F || valueOr(text, 0.0F) > 0.5F;
        boolean operatorLinked = valueOr(powered, 0.0F) > 0.5F;
        // The entry text comes from the channel's label, not its value: the "Text: " prefix is
        // removed and the "--" placeholder becomes an empty string.
        String linkedText = labelOr(text, "Text: --");
        linkedText = stripPrefix(linkedText, "Text: ").trim();
        if ("--".equals(linkedText)) {
            linkedText = "";
        }
        StateInfo state = describeLinkedTypewriterState(operatorLinked, hasText);
        return new LinkedTypewriterReadout(linkedText, hasText, operatorLinked, typedCount, activeCount, state);
    }

    private static AeroFlightDeckReadout resolveAeroFlightDeckReadout(SourceSelection sel) {
        // Engine candidates are resolved in the order portable, huge diesel, modular diesel,
        // diesel, diesel group, and chooseEngineReadout decides which one the deck uses.
        PortableEngineReadout engine = chooseEngineReadout(
                resolvePortableEngineReadout(getAeroSource(sel, "Portable Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Huge Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Modular Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Diesel Engine")),
                resolvePortableEngineReadout(getAeroSource(sel, "Diesel Engine Group")));
        VelocityReadout velocity = resolveVelocityReadout(getAeroSource(sel, "Velocity Sensor"));
        GimbalReadout gimbal = resolveGimbalReadout(getAeroSource(sel, "Gimbal Sensor"));
        AltitudeReadout altitude = resolveAltitudeReadout(getAeroSource(sel, "Altitude Sensor"));
        DockingReadout docking = resolveDockingReadout(getAeroSource(sel, "Docking Connector"));
        SteeringReadout steering = resolveSteeringReadout(getAeroSource(sel, "Steering Wheel"));
        LaserReadout laser = resolveLaserReadout(getAeroSource(sel, "Laser Sensor"));
        OpticalReadout optical = resolveOpticalReadout(getAeroSource(sel, "Optical Sensor"));
        NavigationReadout navigation = resolveNavigationReadout(getAeroSource(sel, "Navigation Table"));
        HotAirBurnerReadout liftEmitter = chooseLiftEmitterReadout(
                resolveHotAirBurnerReadout(getAeroSource(sel, "Hot Air Burner")),
                resolveHotAirBurnerReadout(getAeroSource(sel, "Steam Vent")));
        ContraptionInfoReadout contraption = resolveContraptionInfoReadout(getAeroSource(sel, "Contraption Info"));
        LinkedTypewriterReadout typewriter = resolveLinkedTypewriterReadout(getAeroSource(sel, "Linked Typewriter"));
        // Heading must be resolved after the gimbal and velocity readouts because it is derived
        // from them, and the preset after all readouts it inspects.
        HeadingReadout heading = resolveHeadingReadout(gimbal, velocity);
        VehiclePreset effectivePreset = resolveEffectiveVehiclePreset(sel.settings, engine, velocity, altitude, liftEmitter, steering);
        // Clamped to zero or more so negative counts never reach the state or text builders.
        int boundSources = Math.max(0, sel.aeroSourceCount);
        int liveSources = Math.max(0, sel.aeroLiveSourceCount);
        StateInfo state = describeAeroFlightDeckState(engine, velocity, altitude, docking, steering,
                laser, optical, navigation, liftEmitter, contraption, boundSources);
        String subtitle = buildAeroDeckSubtitle(gimbal, heading, contraption, effectivePreset, boundSources, liveSources);
        String deckLine = buildAeroDeckLine(engine, velocity, altitude, docking, steering,
                navigation, laser, optical, liftEmitter, contraption, liveSources);
        String footer = buildAeroFooter(typewriter, heading, effectivePreset, contraption,
                liftEmitter, navigation, docking, boundSources, liveSources);
        return new AeroFlightDeckReadout(engine, velocity, gimbal, altitude, docking, steering, laser, optical,
                navigation, liftEmitter, contraption, typewriter, heading, effectivePreset,
                boundSources, liveSources, state, subtitle, deckLine, footer);
    }

    /**
     * Builds the full flight deck first; the mode is computed before the rest because the order
     * text depends on it.
     */
    private static AerolineDirectorReadout resolveAerolineDirectorReadout(SourceSelection sel) {
        AeroFlightDeckReadout deck = resolveAeroFlightDeckReadout(sel);
        String mode = buildAerolineMode(deck);
        return new AerolineDirectorReadout(deck, mode,
                buildAerolineSubtitle(deck),
                buildAerolineOrder(deck, mode),
                buildAerolineFooter(deck),
                buildAerolineRangeText(deck),
                describeAerolineState(deck));
    }

    /**
     * Groups the channels by source, builds the aero selection and reports heading and preset
     * status for the settings view. With no selection, the configured preset is reported as both
     * configured and effective, with zero correction and an empty authority label.
     */
    public static VehicleSettingsStatus describeVehicleSettings(StatsDisplayPanelBE be, List<DataChannel> channels) {
        SourceSelection selection = buildAeroFlightDeckSelection(be, groupBySource(channels));
        StatsDisplaySettings settings = be.getSettings();
        if (selection == null) {
            return new VehicleSettingsStatus(settings.getNoseSetting(), settings.getVehiclePreset(),
                    settings.getVehiclePreset(), "Unavailable", "No aero heading feeds are bound yet.",
                    false, false, "Add a gimbal or velocity sensor to unlock heading fallbacks.", 0.0F, "");
        }
        AeroFlightDeckReadout deck = resolveAeroFlightDeckReadout(selection);
        HeadingReadout heading = deck.heading();
        // The source label and heading summary are shown only when a usable forward vector exists;
        // otherwise fixed placeholder text is used.
        String sourceLabel = heading != null && heading.hasForwardVector() ? heading.sourceLabel() : "Unavailable";
        String headingSummary = heading != null && heading.hasForwardVector()
                ? formatCardinalHeading(heading.yaw()) + " • " + deck.effectivePreset().getDisplayName() + " preset"
                : "Waiting for pose, velocity, or cached heading authority.";
        // Vertical assist is ready when either the heading or the velocity readout reports it,
        // since the heading may come from the gimbal while velocity still offers a fallback.
        boolean verticalAssist = (heading != null && heading.velocityAssistReady())
                || (deck.velocity() != null && deck.velocity().velocityAssistReady());
        String verticalAssistDetail = verticalAssist
                ? (heading != null && VehicleForwardAuthority.ForwardSource.VELOCITY_AXIS.getLabel().equalsIgnoreCase(heading.sourceLabel())
                ? "Using velocity-axis fallback; reverse motion will hold heading."
                : "Velocity assist is ready if pose authority drops.")
                : "Velocity assist unavailable.";
        float horizontalCorrectionDegrees = heading != null && heading.hasForwardVector() ? heading.yaw() : 0.0F;
        return new VehicleSettingsStatus(
                settings.getNoseSetting(),
                settings.getVehiclePreset(),
                deck.effectivePreset(),
                sourceLabel,
                headingSummary,
                heading != null && heading.hasForwardVector(),
                verticalAssist,
                verticalAssistDetail,
                horizontalCorrectionDegrees,
                selection.authorityLabel);
    }

    /**
     * The gimbal takes precedence when it has a usable forward vector; velocity is used only
     * otherwise, and null is returned when neither has one. In the gimbal branch the assist flag
     * still comes from velocity, and a NaN velocity yaw is shown as 0.
     */
    private static HeadingReadout resolveHeadingReadout(GimbalReadout gimbal, VelocityReadout velocity) {
        if (gimbal != null && gimbal.hasForwardVector()) {
            return new HeadingReadout(gimbal.flightDeckYaw(), gimbal.forwardX(), gimbal.forwardZ(),
                    gimbal.headingSource(), gimbal.headingConfidence(), true,
                    velocity != null && velocity.velocityAssistReady());
        }
        if (velocity != null && velocity.hasForwardVector()) {
            return new HeadingReadout(
                    Float.isNaN(velocity.headingYaw()) ? 0.0F : velocity.headingYaw(),
                    velocity.forwardX(),
                    velocity.forwardZ(),
                    velocity.headingSource(),
                    velocity.headingConfidence(),
                    false,
                    velocity.velocityAssistReady());
        }
        return null;
    }

    /**
     * A configured preset other than AUTO always wins, and null settings count as AUTO. Automatic
     * checks run in order: any lift-emitter activity means AIRSHIP; steering plus engine at 6 or
     * more horizontal speed means PLANE; altitude at 6 or less means HELICOPTER; an engine alone
     * means PLANE; otherwise CUSTOM.
     */
    private static VehiclePreset resolveEffectiveVehiclePreset(
            StatsDisplaySettings settings,
            PortableEngineReadout engine,
            VelocityReadout velocity,
            AltitudeReadout altitude,
            HotAirBurnerReadout liftEmitter,
            SteeringReadout steering
    ) {
        VehiclePreset configured = settings != null ? settings.getVehiclePreset() : VehiclePreset.AUTO;
        if (configured != VehiclePreset.AUTO) {
            return configured;
        }
        if (liftEmitter != null && (liftEmitter.balloonPresent() || liftEmitter.canOutput() || liftEmitter.gasOutput() > 0.01F)) {
            return VehiclePreset.AIRSHIP;
        }
        // A NaN or missing horizontal velocity counts as 0, so a deck with an altitude sensor and
        // no velocity resolves to HELICOPTER.
        float horizontal = velocity != null && !Float.isNaN(velocity.horizontalVelocity()) ? velocity.horizontalVelocity() : 0.0F;
        // At exactly 6 this check runs first, so steering plus engine gives PLANE even when an
        // altitude sensor would also qualify for HELICOPTER.
        if (steering != null && engine != null && horizontal >= 6.0F) {
            return VehiclePreset.PLANE;
        }
        if (altitude != null && horizontal <= 6.0F) {
            return VehiclePreset.HELICOPTER;
        }
        if (engine != null) {
            return VehiclePreset.PLANE;
        }
        return VehiclePreset.CUSTOM;
    }

    /**
     * Returns a fixed profile for each preset; CUSTOM and AUTO share one. The switch has no
     * default, so a new preset constant fails to compile until it gets a case here.
     */
    private static VehicleBehaviorProfile profileForPreset(VehiclePreset preset) {
        return switch (preset) {
            case PLANE -> new VehicleBehaviorProfile(4.0F, 12.0F, 35.0F, 20.0F, 3.0F, 20.0F, 8.0F, 40.0F, 2.5F, 1.2F);
            case HELICOPTER -> new VehicleBehaviorProfile(6.0F, 18.0F, 48.0F, 18.0F, 1.5F, 32.0F, 3.0F, 18.0F, 0.9F, 0.3F);
            case AIRSHIP -> new VehicleBehaviorProfile(8.0F, 20.0F, 54.0F, 16.0F, 1.0F, 40.0F, 2.0F, 12.0F, 0.5F, 0.2F);
            case HYBRID -> new VehicleBehaviorProfile(5.0F, 15.0F, 42.0F, 20.0F, 2.0F, 26.0F, 4.0F, 24.0F, 1.5F, 0.6F);
            case CUSTOM, AUTO -> new VehicleBehaviorProfile(5.0F, 15.0F, 45.0F, 24.0F, 2.0F, 24.0F, 6.0F, 32.0F, 2.0F, 0.75F);
        };
    }

    private static String formatCardinalHeading(float yaw) {
        String[] cardinal = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
        // The wrapped yaw is divided into 45-degree sectors and rounded, and floorMod maps
        // negative sectors into the array; yaw 100 gives sector 2 and N, while yaw 200 wraps to
        // -160, rounds to sector -4 and maps to index 4, W.
        int index = Math.floorMod(Math.round(Mth.wrapDegrees(yaw) / 45.0F), cardinal.length);
        // The printed degrees are the wrapped value, so yaw 200 prints as "-160° W".
        return Math.round(Mth.wrapDegrees(yaw)) + "° " + cardinal[index];
    }

    /**
     * Returns null unless the fill percentage metric is bound; every other stockpile metric falls
     * back to a value derived from the others.
     */
    private static StockpileReadout resolveStockpileReadout(SourceSelection sel) {
        DataChannel fill = findMetric(sel, "fill_pct", "Fill Level %");
        if (fill == null) {
            return null;
        }
        DataChannel stock = findMetric(sel, "stock_level", "Stock Level");
        DataChannel capacity = findMetric(sel, "stock_capacity", "Capacity");
        DataChannel min = findMetric(sel, "min_level", "Minimum Level");
        DataChannel lowerThreshold = findMetric(sel, "lower_thresh", "Lower Threshold");
        DataChannel upperThreshold = findMetric(sel, "upper_thresh", "Upper Threshold");
        DataChannel signal = findMetric(sel, "powered", "Signal Output");

        float fillPct = valueOr(fill, 0.0F);
        float minLevel = valueOr(min, 0.0F);
        float stockLevel = valueOr(stock, 0.0F);
        // Missing thresholds chain downward: the lower threshold defaults to the minimum level and
        // the upper threshold to the lower threshold.
        float lowerThresh = valueOr(lowerThreshold, minLevel);
        float upperThresh = valueOr(upperThreshold, lowerThresh);
        // Capacity is raised to at least the stock, the upper threshold and the minimum, so
        // threshold percentages stay in range; with no capacity, stock 40, upper 64 and minimum 0
        // give a capacity of 64.
        float capacityValue = Math.max(Math.max(valueOr(capacity, stockLevel), stockLevel),
                Math.max(upperThresh, minLevel));
        float lowerPercent = percentOfRange(lowerThresh, minLevel, capacityValue);
        float upperPercent = percentOfRange(upperThresh, minLevel, capacityValue);
        boolean powered = valueOr(signal, 0.0F) > 0.5F;
        // The unit type comes from the stock channel, then the capacity channel, else the generic
        // type.
        MetricType metricType = stock != null ? stock.getStore().getMetricType()
                : capacity != null ? capacity.getStore().getMetricType() : MetricType.GENERIC;
        StateInfo state = describeStockpileState(fillPct, lowerPercent, upperPercent, powered);
        // The fill channel drives the trend when it has samples; otherwise the stock channel does,
        // and fill is kept as the trend when stock is not bound.
        DataChannel trendChannel = fill.getStore().getSampleCount() > 0 ? fill : stock;
        if (trendChannel == null) {
            trendChannel = fill;
        }
        return new StockpileReadout(trendChannel, fillPct, stockLevel, capacityValue, lowerThresh,
                upperThresh, lowerPercent, upperPercent, powered, metricType, state);
    }

    private record AccumulatorReadout(
            StatsDisplayPanelBE.DataChannel trendChannel,
            float fillPercent,
            float stored,
            float capacity,
            float netRate,
            float inputRate,
            float outputRate,
            float totalIn,
            float totalOut,
            float connectors,
            float blocks,
            StateInfo state
    ) {
        /**
         * Rates within 0.01 of zero count as idle, so float noise never reads as flow.
         */
        boolean isInputActive() {
            return inputRate > 0.01f || netRate > 0.01f;
        }

        boolean isOutputActive() {
            return outputRate > 0.01f || netRate < -0.01f;
        }

        /**
         * Charging and discharging can both be true for inconsistent inputs, e.g. input 10, output
         * 20, net 5.
         */
        boolean isChargingMode() {
            return isInputActive() && (!isOutputActive() || inputRate > outputRate + 0.01f || netRate > 0.01f);
        }

        boolean isDischargingMode() {
            return isOutputActive() && (!isInputActive() || outputRate > inputRate + 0.01f || netRate < -0.01f);
        }

        boolean hasEnergyFlow() {
            return isInputActive() || isOutputActive();
        }

        /**
         * Discharging is tested first, so in the both-true case above the color is red, matching
         * describeAccumulatorState.
         */
        int flowColor() {
            if (isDischargingMode()) return DANGER_RED;
            if (isChargingMode()) return SAFE_ORANGE;
            if (hasEnergyFlow()) return POWER_ON;
            return state.color;
        }
    }

    /**
     * Derives one accumulator readout, or null when neither a fill nor a stored channel exists, so
     * callers must check for null.
     */
    private static AccumulatorReadout resolveAccumulatorReadout(SourceSelection selection) {
        StatsDisplayPanelBE.DataChannel fillChannel = findMetric(selection, "energy_fill_pct", "Energy %", "Charge %");
        StatsDisplayPanelBE.DataChannel storedChannel = findMetric(selection, "energy_stored", "Stored FE");
        StatsDisplayPanelBE.DataChannel capacityChannel = findMetric(selection, "energy_capacity", "Capacity FE");
        if (fillChannel == null && storedChannel == null) return null;

        StatsDisplayPanelBE.DataChannel netChannel = findMetric(selection, "energy_net_rate", "Net FE/t");
        StatsDisplayPanelBE.DataChannel inputChannel = findMetric(selection, "energy_input_rate", "Input FE/t");
        StatsDisplayPanelBE.DataChannel outputChannel = findMetric(selection, "energy_output_rate", "Output FE/t");
        StatsDisplayPanelBE.DataChannel totalInChannel = findMetric(selection, "energy_total_in", "Total FE In");
        StatsDisplayPanelBE.DataChannel totalOutChannel = findMetric(selection, "energy_total_out", "Total FE Out");
        StatsDisplayPanelBE.DataChannel connectorsChannel = findMetric(selection, "connector_count", "Connectors", "Connections");
        StatsDisplayPanelBE.DataChannel blocksChannel = findMetric(selection, "accumulator_size", "Accumulator Blocks");

        float stored = valueOr(storedChannel, 0.0f);
        // Without a capacity channel, capacity falls back to stored, so fill becomes 100 for any
        // positive stored amount; negatives clamp to 0.
        float capacity = Math.max(0.0f, valueOr(capacityChannel, Math.max(stored, 0.0f)));
        // Computed fill is stored over capacity, e.g. 250 of 1000 gives 25; with zero capacity it
        // is 0.
        float fill = fillChannel != null ? valueOr(fillChannel, capacity > 0.0f ? stored * 100.0f / capacity : 0.0f)
                : (capacity > 0.0f ? stored * 100.0f / capacity : 0.0f);
        float netRate = valueOr(netChannel, 0.0f);
        // With no dedicated rate channels the net rate is split by sign: net -30 gives input 0 and
        // output 30.
        float inputRate = valueOr(inputChannel, Math.max(0.0f, netRate));
        float outputRate = valueOr(outputChannel, Math.max(0.0f, -netRate));
        float totalIn = valueOr(totalInChannel, 0.0f);
        float totalOut = valueOr(totalOutChannel, 0.0f);
        // Near-zero rates fall back to rateFromTotalChannel, which never lowers them because of
        // the max.
        if (inputRate <= 0.01f) {
            inputRate = Math.max(inputRate, rateFromTotalChannel(inputChannel, totalInChannel));
        }
        if (outputRate <= 0.01f) {
            outputRate = Math.max(outputRate, rateFromTotalChannel(outputChannel, totalOutChannel));
        }
        // A missing input rate is rebuilt from net plus output: output 40 and net 10 give input
        // 50.
        if (inputChannel == null && outputRate > 0.01f) {
            inputRate = Math.max(inputRate, netRate + outputRate);
        }
        // Likewise output is rebuilt as input minus net when its channel is missing.
        if (outputChannel == null && inputRate > 0.01f) {
            outputRate = Math.max(outputRate, inputRate - netRate);
        }
        float connectors = valueOr(connectorsChannel, 0.0f);
        float blocks = valueOr(blocksChannel, 0.0f);
        StateInfo state = describeAccumulatorState(fill, netRate, inputRate, outputRate, capacity);
        // The trend prefers the fill channel and uses stored only when fill is absent; one of them
        // is always non-null here.
        StatsDisplayPanelBE.DataChannel trendChannel = fillChannel != null ? fillChannel : storedChannel;
        return new AccumulatorReadout(
                trendChannel,
                fill,
                stored,
                capacity,
                netRate,
                inputRate,
                outputRate,
                totalIn,
                totalOut,
                connectors,
                blocks,
                state
        );
    }

    /**
     * Flow outranks fill: any input or output decides the state before capacity or fill is looked
     * at.
     */
    private static StateInfo describeAccumulatorState(float fill, float netRate, float inputRate,
            float outputRate, float capacity) {
        boolean hasInput = inputRate > 0.01f || netRate > 0.01f;
        boolean hasOutput = outputRate > 0.01f || netRate < -0.01f;
        if (hasInput && hasOutput) {
            // With both flows present, discharge wins ties against charge; input 20, output 20,
            // net 0 falls through to HOLDING FLOW.
            if (outputRate > inputRate + 0.01f || netRate < -0.01f) {
                return new StateInfo("DISCHARGING", "DISCH", DANGER_RED);
            }
            if (inputRate > outputRate + 0.01f || netRate > 0.01f) {
                return new StateInfo("CHARGING", "CHARGE", SAFE_ORANGE);
            }
            return new StateInfo("HOLDING FLOW", "HOLD", POWER_ON);
        }
        if (hasOutput) {
            return new StateInfo("DISCHARGING", "DISCH", DANGER_RED);
        }
        if (hasInput) {
            return new StateInfo("CHARGING", "CHARGE", SAFE_ORANGE);
        }
        // Zero capacity is reached when there is no capacity channel and stored is zero or
        // negative.
        if (capacity <= 0.0f) {
            return new StateInfo("CAPACITY UNKNOWN", "UNKNOWN", themeNeutral());
        }
        if (fill >= 99.5f) {
            return new StateInfo("FULL", "FULL", SAFE_ORANGE);
        }
        if (fill <= 10.0f) {
            return new StateInfo("LOW", "LOW", DANGER_RED);
        }
        return new StateInfo("HOLDING", "HOLD", themeNeutral());
    }

    /**
     * Returns value's share of the range as 0 to 100, e.g. 15 in 10..30 gives 25; a range of 0.001
     * or less gives 0.
     */
    private static float percentOfRange(float value, float min, float max) {
        float range = max - min;
        if (range <= 0.001f) return 0.0f;
        return Math.max(0.0f, Math.min(100.0f, (value - min) * 100.0f / range));
    }

    private static String formatMetricValue(MetricType metricType, float value) {
        MetricType type = metricType != null ? metricType : MetricType.GENERIC;
        return type.formatValue(value);
    }

    private static String formatEnergy(float value) {
        return MetricType.ENERGY_FE.formatValue(value);
    }

    private static String formatEnergyRate(float value) {
        return MetricType.ENERGY_FE_PER_TICK.formatValue(value);
    }

    /**
     * Returns the first channel's latest sample when above 0.01, otherwise the second channel's
     * rate of change divided by 20 once it has two samples, never below 0.
     */
    private static float rateFromTotalChannel(StatsDisplayPanelBE.DataChannel rateChannel,
            StatsDisplayPanelBE.DataChannel totalChannel) {
        if (rateChannel != null && rateChannel.getStore().getSampleCount() > 0) {
            float latest = Math.max(0.0f, rateChannel.getStore().getLatestValue());
            if (latest > 0.01f) return latest;
        }
        if (totalChannel != null && totalChannel.getStore().getSampleCount() >= 2) {
            return Math.max(0.0f, totalChannel.getStore().getRateOfChange() / 20.0f);
        }
        return 0.0f;
    }

    /**
     * Maps value to a row counted up from the bottom: y 10, height 50, range 0..100, value 50
     * gives 10 + 49 - 24 = 35; min lands on row 59, max on row 11.
     */
    private static int mapToY(float value, float min, float max, int y, int height) {
        float range = Math.max(0.001f, max - min);
        float ratio = Math.max(0.0f, Math.min(1.0f, (value - min) / range));
        return y + height - 1 - Math.round(ratio * Math.max(1, height - 2));
    }

    /**
     * Scales by magnitude: 1234567 gives "1.2M", 2500 gives "2.5k", 150 gives "150", 12.34 gives
     * "12.3", 3.14159 gives "3.14"; separators follow the default locale.
     */
    private static String formatCompact(float value) {
        float abs = Math.abs(value);
        if (abs >= 1_000_000.0f) return String.format("%.1fM", value / 1_000_000.0f);
        if (abs >= 1_000.0f) return String.format("%.1fk", value / 1_000.0f);
        if (abs >= 100.0f) return String.format("%.0f", value);
        if (abs >= 10.0f) return String.format("%.1f", value);
        return String.format("%.2f", value);
    }

    /**
     * Cuts to maxLen - 2 characters plus "..", e.g. "abcdefgh" at 5 gives "abc.."; below 3 the
     * result is 3 characters, longer than maxLen.
     */
    private static String truncate(String value, int maxLen) {
        if (value == null) return "";
        if (value.length() <= maxLen) return value;
        return value.substring(0, Math.max(1, maxLen - 2)) + "..";
    }

    // Word-wraps text to at most maxLines lines of maxChars characters; the last line is truncated.
    private static String[] wrapText(String text, int maxChars, int maxLines) {
        if (text == null) return new String[0];
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return new String[0];
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : trimmed.split("\\s+")) {
            if (word.isEmpty()) continue;
            // Trace with maxChars 10: "alpha beta gamma" yields "alpha beta", then "gamma" starts
            // a new line.
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (candidate.length() > maxChars && line.length() != 0) {
                lines.add(line.toString());
                // The break leaves line holding text already added, and the size check after the
                // loop keeps it from being added twice.
                if (lines.size() >= maxLines) break;
                line = new StringBuilder(word.length() <= maxChars ? word : truncate(word, maxChars));
            } else {
                // A single word longer than maxChars on an empty line is shortened with truncate
                // instead of overflowing.
                line = new StringBuilder(candidate.length() <= maxChars ? candidate : truncate(word, maxChars));
            }
        }
        if (lines.size() < maxLines && line.length() > 0) {
            lines.add(line.toString());
        }
        // Reached when maxLines is 0: one line is added before the limit check, and subList trims
        // it away.
        if (lines.size() > maxLines) {
            return lines.subList(0, maxLines).toArray(String[]::new);
        }
        if (lines.size() == maxLines) {
            lines.set(maxLines - 1, truncate(lines.get(maxLines - 1), maxChars));
        }
        return lines.toArray(String[]::new);
    }

    /**
     * Drops one character at a time until text plus ".." fits; it stops at one character, so the
     * result can still exceed width.
     */
    private static String truncateGui(Font font, String text, int width) {
        if (text == null) return "";
        if (font.width(text) <= width) return text;
        String out = text;
        while (out.length() > 1 && font.width(out + "..") > width) {
            out = out.substring(0, out.length() - 1);
        }
        return out + "..";
    }

    // Bresenham line drawn one pixel at a time.
    private static void drawLineGui(GuiGraphics graphics, int x0, int y0, int x1,
                                   int y1, int color) {
        color = applyPinnedHudOpacity(color);
        // Both endpoints are drawn: (0,0) to (3,1) fills (0,0), (1,0), (2,1), (3,1).
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = err * 2;
            if (e2 > -dy) { err -= dy; x0 += sx; }
            if (e2 < dx) { err += dx; y0 += sy; }
        }
    }

    private static void fillCircleGui(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        color = applyPinnedHudOpacity(color);
        int rr = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            // Each row's half-width is the floor of sqrt(r² - y²); radius 2 gives rows 1, 3, 5, 3,
            // 1 pixels wide, and radius 0 gives one pixel.
            int half = (int) Math.sqrt(Math.max(0, rr - y * y));
            graphics.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, color);
        }
    }

    /**
     * Draws four one-pixel strips covering columns x to x+w-1 and rows y to y+h-1; corner pixels
     * are filled twice.
     */
    private static void borderGui(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        color = applyPinnedHudOpacity(color);
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y, x + 1, y + h, color);
        graphics.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Both brighten and darken scale the same way; the multiplier alone decides the direction.
     */
    private static int brighten(int color, float mult) {
        return scaleRgb(color, mult);
    }

    private static int darken(int color, float mult) {
        return scaleRgb(color, mult);
    }

    // Scales the RGB channels; a zero alpha is treated as fully opaque.
    private static int scaleRgb(int color, float mult) {
        int a = color >>> 24;
        if (a == 0) a = 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // Each channel clamps to 0..255: 0xFF804020 at 1.5 becomes 0xFFC06030.
        r = Math.max(0, Math.min(255, Math.round(r * mult)));
        g = Math.max(0, Math.min(255, Math.round(g * mult)));
        b = Math.max(0, Math.min(255, Math.round(b * mult)));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
