/*
 * Client screen for one smart home panel block entity. It draws a map of one storey from a
 * FloorPlan texture, a grouped appliance list, a nine-slot scene bar and two overlays (the scene
 * editor and the house settings), and it turns every click into a SmartHomeActionPacket or
 * SmartHomeRenamePacket sent to the server. State arrives only through accept, which stores the
 * latest SmartHomeSyncPacket. It keeps the previous config and wiring when a packet leaves them
 * out, and it clamps the storey, selected room, edited scene and rename to what still exists. Each
 * render clears and rebuilds the Hit rectangles, tooltip and highlight, so the input handlers act
 * on the regions of the last drawn frame, searched topmost first. tick polls the server every
 * POLL_TICKS ticks and closes the screen once the block entity is gone; derived values are cached
 * against the packet, config, plan generation or storey they were built from.
 */
package com.alsator.gui;

import com.alsator.blockentity.SmartHomePanelBE;
import com.alsator.client.LocalGuiDensity;
import com.alsator.client.PeerIdentifyHighlight;
import com.alsator.gui.home.FloorPlan;
import com.alsator.gui.home.HomeGroups;
import com.alsator.gui.home.HomeKit;
import com.alsator.gui.home.HomeLayout;
import com.alsator.gui.home.LabelPlacer;
import com.alsator.gui.home.LampLight;
import com.alsator.gui.home.LampSpot;
import com.alsator.gui.home.PlanGrid;
import com.alsator.gui.home.PlanPainter;
import com.alsator.gui.home.WireGraph;
import com.alsator.gui.home.WirePlan;
import com.alsator.home.DayClock;
import com.alsator.home.FloorBands;
import com.alsator.home.HouseModel;
import com.alsator.home.MapFit;
import com.alsator.home.RoomFill;
import com.alsator.home.SceneDiff;
import com.alsator.network.SmartHomeActionPacket;
import com.alsator.network.SmartHomeRenamePacket;
import com.alsator.network.SmartHomeSyncPacket;
import com.alsator.power.ApplianceStatus;
import com.alsator.power.FeRates;
import com.alsator.power.HomeAppliance;
import com.alsator.power.HomeSegment;
import com.alsator.registry.ModItems;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The smart home panel screen: a floor plan map, the appliance list, the scene
 * hotbar and the house settings. Every action is sent to the server, which
 * answers with a fresh {@link SmartHomeSyncPacket}.
 */
public class SmartHomePanelScreen extends Screen implements LocalGuiDensity {

    /** Ticks between refresh requests while the screen is open. */
    private static final int POLL_TICKS = 10;

    /**
     * The block entity this screen belongs to. Its position is sent with every packet and names
     * the plan texture, and tick closes the screen when the level no longer holds this same
     * instance at that position.
     */
    private final SmartHomePanelBE panel;
    /**
     * Plan of the storey in view, sampled from the client level by ensure. Anything that changes
     * zoom, pan, storey, view or lighting calls invalidate, so the next ensure rebuilds it.
     */
    private final FloorPlan flat;

    /**
     * Latest sync packet, null until the first reply. Every tally reads its rows from here through
     * topRows and flatRows.
     */
    private @Nullable SmartHomeSyncPacket data;
    /**
     * Rooms, scenes and rule bindings. accept replaces this only when a packet carries a config,
     * so packets without one keep the last config.
     */
    private @Nullable SmartHomeSyncPacket.Config config;

    /**
     * Revision of the last accepted packet, sent back with each refresh request; -1 until the
     * first sync.
     */
    private int knownRevision = -1;
    /**
     * Wire list kept across packets that carry no wiring; wireGraph rebuilds its graph only when
     * this list changes.
     */
    private List<SmartHomeSyncPacket.Wire> wiring = List.of();
    /** Wire graph built from {@link #wiring}, rebuilt when the wiring changes. */
    private @Nullable WireGraph graph;
    /** The wire list {@link #graph} was built from. */
    private @Nullable List<SmartHomeSyncPacket.Wire> graphSource;

    /** What the map shows on top of the floor plan. */
    private enum View { PLAN, POWER, LIGHT }

    /** What a clickable region does. */
    private enum Kind {
        VIEW,
        FLOOR_PREV,
        FLOOR_NEXT,
        FIT,
        MARK,
        TITLE,
        ALL_ON,
        ALL_OFF,
        STANDBY_OFF,
        LIGHT_FIX,
        GROUP_SWITCH,
        GROUP_PICK,
        UNLISTED_FOLD,
        ROW_TOGGLE,
        ROW_OPEN,
        ROW_RENAME,
        MODE,
        COLOUR,
        UNLINK,
        ROOM_ICON,
        ROOM_RENAME,
        ROOM_FOLLOW,
        SCENE,
        SCENE_NAME,
        SCENE_ICON,
        SCENE_SAVE_ALL,
        SCENE_SAVE_ROOM,
        SCENE_SAVE_LIGHTS,
        SCENE_DELETE,
        SCENE_DONE,
        SCENE_RULE,
        SET_NAME,
        SET_FACE,
        SET_TOASTS,
        SET_RULE,
        SET_DONE,
        LIST,
        SCROLLER,
        EDITOR
    }

    /** A clickable rectangle recorded while drawing. */
    private record Hit(int x, int y, int w, int h, Kind kind, Object arg, int value) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        }
    }

    /**
     * The map overlay in use. poll tells the server whether it is POWER, so switching views also
     * sends a refresh at once.
     */
    private View view = View.PLAN;
    /** Index into the storeys; -1 until the first sync picks the panel's own. */
    private int storey = -1;
    /** Zoom steps away from the fitted view; 0 fits the house. */
    private int zoom = 0;
    /** Extra cell offset when panning. */
    private int panX, panZ;

    /** The room picked on the map or in the list, or -1. */
    private int selectedRoom = -1;
    /** The row whose controls are open in the list. */
    private @Nullable BlockPos openRow;
    /**
     * Whether the group of found-but-unlisted machines is unfolded in the list.
     */
    private boolean unlistedOpen;

    /**
     * Target list scroll in pixels. mouseScrolled only floors it at zero; drawList clamps the
     * upper end against the content height on the next frame.
     */
    private int listScroll;
    /** The scroll position being shown; eases towards {@link #listScroll}. */
    private float listScrollShown;
    /** How tall the whole list is, so the rail can be drawn and dragged. */
    private int listContent;
    /** The group to scroll into view on the next list draw. */
    private long scrollToGroup = Long.MIN_VALUE;
    /** The row to scroll into view on the next list draw. */
    private @Nullable BlockPos scrollToRow;

    /** Scene being edited, or -1. */
    private int editingScene = -1;
    /**
     * Settings overlay flag. Opening either overlay clears the other, so this and editingScene >=
     * 0 are never both set.
     */
    private boolean settingsOpen;

    /**
     * Ticks counted since the screen opened; a refresh goes out whenever the count reaches a
     * multiple of POLL_TICKS.
     */
    private int pollCounter;
    /**
     * Ticks left before the plan is invalidated after a light was switched in the light view; 0
     * means nothing is pending.
     */
    private int resampleIn;
    /** A drag that began on the map. */
    private boolean dragging;
    /**
     * Where the map press happened, so a move of more than 3 px can be told from a click.
     */
    private double dragStartX, dragStartY;
    /**
     * Pan at the moment of the press. Drag panning is measured from this value, not added up per
     * event.
     */
    private int dragPanX, dragPanZ;
    /**
     * Set when a left press lands on the plan without hitting any region; mouseReleased then
     * decides between drag, stair step, wire trace and room pick.
     */
    private boolean pressedOnPlan;
    /** The mode slider being dragged. */
    private @Nullable Hit sliderHeld;

    // Inline rename, one box at a time.
    private EditBox nameBox;
    /**
     * -1 when no rename is open; cancelRename resets it to -1.
     */
    private int renameKind = -1; // 0 row, 1 room, 2 scene, 3 house
    /**
     * Anchor of the row being renamed, used only while renameKind is 0.
     */
    private @Nullable BlockPos renameRow;
    /**
     * Room id for kind 1 or scene index for kind 2; unused for rows and the house.
     */
    private int renameId;
    /**
     * Text the box opened with; commitRename sends nothing when the value still equals it.
     */
    private String renameOriginal = "";

    /**
     * Pixel layout built in init from the screen size, so it is rebuilt whenever the screen is
     * resized.
     */
    private HomeLayout layout;
    /**
     * Block-to-pixel mapping recomputed by every drawMap. It is null until the first frame, which
     * is why the input handlers check it before use.
     */
    private MapFit fit;
    /** Clickable regions collected while drawing; later ones lie on top. */
    private final List<Hit> hits = new ArrayList<>();

    // Transient per frame.
    private @Nullable List<Component> tooltip;
    /** Blocks to outline in-world while hovering a row. */
    private @Nullable List<BlockPos> highlight;
    /** The row under the cursor in the list, for the map to mirror. */
    private @Nullable SmartHomeSyncPacket.Row listHover;
    /** The row under the cursor on the map, for the list to mirror. */
    private @Nullable SmartHomeSyncPacket.Row mapHover;
    /**
     * Scene slot hovered in the scene bar this frame, or -1. drawScenes sets it before drawMap
     * runs, so the map outlines what recalling that scene would change in the same frame.
     */
    private int previewScene = -1;

    // Per-room cell sets and centres, cleared when a new config arrives.
    private final Map<Integer, Set<Long>> polyCache = new HashMap<>();
    /**
     * Centre cell per room id, computed once from cellSet and cleared with polyCache when a new
     * config arrives.
     */
    private final Map<Integer, Long> polyCentres = new HashMap<>();

    /**
     * Binds the screen to one panel. The plan texture is named from the panel position packed as a
     * long and written in hex, so two panels never share a texture.
     */
    public SmartHomePanelScreen(SmartHomePanelBE panel) {
        super(Component.translatable("block.create_stats.smart_home_panel"));
        this.panel = panel;
        // One plan texture per panel position.
        this.flat = new FloorPlan(ResourceLocation.fromNamespaceAndPath("create_stats",
                "smart_home_plan/" + Long.toHexString(panel.getBlockPos().asLong())));
    }

    @Override
    public int maxEffectiveGuiScale() {
        Window window = Minecraft.getInstance().getWindow();
        // Caps the GUI scale at one step per 400 by 230 window pixels. For example, 1920x1080
        // gives min(4, 4) = 4 and 1280x720 gives min(3, 3) = 3, while any window smaller than
        // 400x230 still gets 1.
        return Math.max(1, Math.min(window.getWidth() / 400, window.getHeight() / 230));
    }

    @Override
    protected void init() {
        // init runs on open and again on each resize. The layout and name box are rebuilt here,
        // and resetting renameKind drops any rename in progress without sending it.
        this.layout = HomeLayout.of(width, height);

        // The box starts parked above the screen at y -100 and hidden; placeBox moves it over the
        // field being renamed for one frame at a time.
        nameBox = new EditBox(font, 0, -100, 40, 16, Component.empty());
        nameBox.setMaxLength(24);
        nameBox.setBordered(true);
        nameBox.visible = false;
        // addWidget gives the box input without adding it to the renderables, so super.render
        // never draws it; the draw methods and render draw it where it belongs.
        addWidget(nameBox);
        renameKind = -1;

        // Invalidating before the first frame forces a fresh sample, and the immediate poll asks
        // for data without waiting POLL_TICKS ticks.
        flat.invalidate();
        poll();
    }

    // --- inbound ---

    /** Called from the client packet handler. */
    public void accept(SmartHomeSyncPacket data) {
        // A packet for a different panel position changes nothing, so only replies for this panel
        // reach the screen.
        if (!data.panelPos().equals(panel.getBlockPos())) {
            return;
        }
        this.data = data;
        this.knownRevision = data.revision();
        // When a config arrives, the cached room cell sets and centres are dropped because room
        // ids may now cover other cells. Without a config, the old config and its caches stay in
        // use.
        if (data.config() != null) {
            this.config = data.config();
            this.polyCache.clear();
            this.polyCentres.clear();
        }
        if (data.wiring() != null) this.wiring = data.wiring();
        // The storey is picked only when none is set yet (-1) or the storey list has shrunk below
        // it: the panel's own storey, clamped into range. For example, 3 storeys with panelStorey
        // 5 gives 2, and an empty list gives max(0, -1) = 0.
        if (storey < 0 || storey >= data.storeys().size()) {
            storey = Math.max(0, Math.min(data.storeys().size() - 1, data.panelStorey()));
        }
        // A selected room or edited scene that the new config no longer holds is cleared, so the
        // editors never draw stale entries.
        if (selectedRoom >= 0 && room(selectedRoom) == null) selectedRoom = -1;
        if (editingScene >= 0 && scene(editingScene) == null) editingScene = -1;
        // Drop a rename whose target no longer exists.
        if (renameKind == 1 && room(renameId) == null
                || renameKind == 2 && scene(renameId) == null
                || renameKind == 0 && (renameRow == null || rowAt(renameRow) == null)) {
            // The house rename (kind 3) is never dropped here because its target always exists.
            cancelRename();
        }
    }

    public BlockPos panelPos() {
        return panel.getBlockPos();
    }

    // --- loop ---

    @Override
    public void tick() {
        // The check below runs every tick, so the screen closes within one tick of the panel being
        // broken or replaced.
        super.tick();
        // The identity test against the block entity at the position also closes the screen when a
        // new block entity has taken the place of the one it was opened for.
        if (minecraft == null || minecraft.level == null || panel.isRemoved()
                || minecraft.level.getBlockEntity(panel.getBlockPos()) != panel) {
            onClose();
            return;
        }
        // With POLL_TICKS at 10, refreshes go out on ticks 10, 20, 30 and so on, on top of the one
        // sent from init.
        if (++pollCounter % POLL_TICKS == 0) {
            poll();
        }
        // The counter only runs while positive, so the plan is invalidated exactly once, when it
        // steps from 1 to 0.
        if (resampleIn > 0 && --resampleIn == 0) {
            flat.invalidate();
        }
    }

    /**
     * Refresh request carrying the last known revision and whether the power view is open; the
     * reply comes back through accept.
     */
    private void poll() {
        PacketDistributor.sendToServer(
                SmartHomeActionPacket.refresh(panel.getBlockPos(), knownRevision, view == View.POWER),
                new CustomPacketPayload[0]);
    }

    @Override
    public void onClose() {
        // Clears the in-world outline so it does not outlive the screen.
        PeerIdentifyHighlight.clear();
        super.onClose();
    }

    @Override
    public void removed() {
        // Releases the plan texture when the screen is taken down.
        flat.close();
        super.removed();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The screen draws its own backdrop in render.
    }

    /**
     * The game keeps running behind the screen, so appliance states and day time keep changing
     * while it is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- render ---

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Per-frame reset. The name box stays hidden unless a draw method calls placeBox, and the
        // hits, tooltip, highlight, list hover and scene preview are all rebuilt by the draw calls
        // below.
        nameBox.visible = false;
        hits.clear();
        tooltip = null;
        highlight = null;
        listHover = null;
        previewScene = -1;

        var l = layout;

        // While an overlay is open the panel below ignores the mouse.
        boolean overlay = editingScene >= 0 || settingsOpen;
        // With an overlay open, the panel underneath is drawn with Integer.MIN_VALUE coordinates,
        // which no hover test can match. The panel still registers its hits, and mouseClicked
        // sorts those out, while the overlays get the real mouse position.
        int mx = overlay ? Integer.MIN_VALUE : mouseX;
        int my = overlay ? Integer.MIN_VALUE : mouseY;

        graphics.fill(0, 0, width, height, 0x66000000);

        HomeKit.frame(graphics, l.x, l.y, l.w, l.h);

        // Call order matters. The side list runs before the map, so listHover is set when the map
        // outlines it, and the scenes run before the map, so previewScene is known. The mapHover
        // written by drawMap is read by the list on the next frame.
        drawTitle(graphics, l, mx, my);
        drawSide(graphics, l, mx, my);
        drawScenes(graphics, l, mx, my);
        drawMap(graphics, l, mx, my, partialTick);
        drawFoot(graphics, l, mx, my);

        // The overlays are drawn last with the real mouse, so their hits come last in the list and
        // mouseClicked, searching backwards, meets them first.
        if (editingScene >= 0) {
            drawSceneEditor(graphics, l, mouseX, mouseY);
        } else if (settingsOpen) {
            drawSettings(graphics, l, mouseX, mouseY);
        }

        // super.render draws only the registered renderables; the name box is not among them,
        // because it was added with addWidget.
        super.render(graphics, mouseX, mouseY, partialTick);

        // The scene and house name boxes sit inside an overlay frame; raise them above it.
        if (nameBox.visible && (renameKind == 2 || renameKind == 3)) {
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 400);
            nameBox.render(graphics, mouseX, mouseY, partialTick);
            graphics.pose().popPose();
        }

        // The in-world outline is refreshed every frame and cleared whenever nothing sets a
        // highlight, so it follows the cursor.
        if (highlight != null && !highlight.isEmpty()) {
            PeerIdentifyHighlight.show(highlight, 0x55FF55);
        } else {
            PeerIdentifyHighlight.clear();
        }

        // The tooltip is raised to z 500, above the overlays at 300, the name box at 400 and the
        // slot overlays at 250.
        if (tooltip != null && !tooltip.isEmpty()) {
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 500);
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            graphics.pose().popPose();
        }
    }

    // --- title strip ---

    private void drawTitle(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        String name = panel.houseName().getString();
        // Hover and hit width: the name plus 12 px for the half-size book icon drawn right after
        // it.
        int titleW = font.width(name) + 12;

        boolean hover = l.onTitle(mouseX, mouseY, titleW);
        graphics.drawString(font, name, l.x + 8, l.y + 6, 0xFF404040, false);
        // A small book and quill after the house name marks it as renameable.
        graphics.pose().pushPose();
        graphics.pose().translate(l.x + 10 + font.width(name), l.y + 5, 0);
        graphics.pose().scale(0.5f, 0.5f, 1);
        graphics.renderItem(new ItemStack(Items.WRITABLE_BOOK), 0, 0);
        graphics.pose().popPose();
        if (hover) {
            graphics.fill(l.x + 8, l.y + 15, l.x + 8 + font.width(name), l.y + 16, 0xFF404040);
            tooltip = List.of(
                    Component.literal(name),
                    Component.translatable("gui.create_stats.smart_home.title.hint")
                            .withStyle(ChatFormatting.GRAY));
        }
        // The title hit is registered even while an overlay hides the hover, so mouseClicked
        // decides whether a click on it closes the overlay or opens the settings.
        hits.add(new Hit(l.x + 6, l.y + 3, titleW + 4, 14, Kind.TITLE, null, 0));

        // Without mains the panel cannot read anything, so say that instead of a count.
        MutableComponent count;
        int countColour;
        // A packet that says the panel is not awake replaces the count with the mains-lost notice.
        // Before any packet arrives the count reads 0 of 0, because flatRows is empty.
        if (data != null && !data.awake()) {
            count = Component.translatable("gui.create_stats.smart_home.mains_lost");
            countColour = 0xFF7A4A00;
        } else {
            int on = 0;
            int total = 0;
            for (var row : flatRows()) {
                total++;
                if (isOn(row)) on++;
            }
            count = Component.translatable("gui.create_stats.smart_home.count_on", on, total);
            countColour = 0xFF404040;
        }
        // The count is right-aligned 8 px inside the frame edge.
        graphics.drawString(font, count, l.x + l.w - 8 - font.width(count), l.y + 6, countColour, false);
    }

    // --- map ---

    /** The floor Y of the storey in view, or the one under the panel before any sync. */
    private int storeyY() {
        // The storey index is clamped, so -1 or a stale index still reads a valid floor Y. Before
        // any sync the guess is the block under the panel.
        return data == null || data.storeys().isEmpty()
                ? panel.getBlockPos().getY() - 1
                : data.storeys().get(Math.max(0, Math.min(data.storeys().size() - 1, storey)));
    }

    /** Whether a floor Y belongs to the storey in view. */
    private boolean onStorey(int floorY) {
        if (data == null || data.storeys().isEmpty()) return true;
        // A storey of -1 is compared as 0. Without data every floor counts as on the storey, so
        // nothing is filtered out.
        return FloorBands.storeyOf(data.storeys(), floorY) == Math.max(0, storey);
    }

    private void drawMap(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY, float partialTick) {
        HomeKit.well(graphics, l.mapX, l.mapY, l.mapSize, l.mapSize);
        HomeKit.parchment(graphics, l.mapX + 1, l.mapY + 1, l.mapSize - 2, l.mapSize - 2);

        var size = l.planSize;
        // With no data the bounds collapse onto the panel block, so the map centres on the panel
        // instead of showing nothing.
        if (data == null) {
            // No data yet: fit to the panel itself so the map is never blank.
            fit = MapFit.fit(size, panel.getBlockPos().getX(), panel.getBlockPos().getZ(),
                    panel.getBlockPos().getX(), panel.getBlockPos().getZ(),
                    zoom, panX, panZ);
        } else {
            // The fit is recomputed every frame from the house bounds, the panel position, zoom
            // and pan, and then read by every helper that converts between blocks and pixels.
            fit = MapFit.fit(size, data.minX(), data.minZ(), data.maxX(), data.maxZ(),
                    panel.getBlockPos().getX(), panel.getBlockPos().getZ(), zoom, panX, panZ);
        }

        int y = storeyY();
        if (minecraft != null && minecraft.level != null) {
            // The visible range is passed as first cell plus cell count, hence the +1 on the
            // inclusive last cells, together with the floor Y, the light-view flag, game time and
            // whether a drag is running.
            flat.ensure(minecraft.level, fit.firstX(), fit.firstZ(),
                    fit.lastX() - fit.firstX() + 1, fit.lastZ() - fit.firstZ() + 1,
                    y, view == View.LIGHT, minecraft.level.getGameTime(), dragging);
        }
        // The lamp list is hashed by lampsKey, so paint can tell whether the lit pools changed
        // since the last paint.
        List<PlanPainter.Lamp> lamps = litLamps();
        flat.paint(fit.scale(), lamps, lampsKey(lamps));

        // The scissor clips everything drawn on the plan square; the off-map pins and the north
        // mark come after it is lifted.
        graphics.enableScissor(l.planX, l.planY, l.planX + size, l.planY + size);
        // The texture's first cell is placed through fit.px and fit.pz, so panning shifts the
        // texture instead of resampling it while dragging.
        flat.draw(graphics, l.planX + fit.px(flat.firstX()), l.planY + fit.pz(flat.firstZ()));

        boolean hover = l.onPlan(mouseX, mouseY);
        // The hovered cell, or MIN_VALUE on both axes when the cursor is off the plan.
        int hoverCx = hover ? fit.blockX(mouseX - l.planX) : Integer.MIN_VALUE;
        int hoverCz = hover ? fit.blockZ(mouseY - l.planY) : Integer.MIN_VALUE;

        switch (view) {
            case POWER -> drawPowerOverlay(graphics, l, mouseX, mouseY);
            case LIGHT -> drawSpawnMarks(graphics, l);
            case PLAN -> {}
        }

        // The selected room gets an opaque white outline (-1) grown by 1 px, only when the room's
        // floor is on the storey in view.
        var picked = selectedRoom >= 0 ? room(selectedRoom) : null;
        if (picked != null && onStorey(picked.floorY())) {
            contour(graphics, cellSet(picked), -1, 1);
        }

        // The later draws lie on top: labels, then marks, players, scene preview, list-hover
        // outline, and finally the floor tooltip.
        drawRoomLabels(graphics, l);

        // drawMarks also sets mapHover, the tooltip and the highlight when a mark is near the
        // cursor.
        boolean markHover = drawMarks(graphics, l, mouseX, mouseY, hover);

        drawPlayers(graphics, l);

        if (previewScene >= 0) drawScenePreview(graphics, l);

        if (listHover != null && onStorey(listHover.floorY())) {
            outlineGroup(graphics, listHover.members(), -1);
        }

        // The floor tooltip appears only when no mark is hovered and no earlier draw, such as the
        // wire tooltip of the power overlay, has claimed the tooltip.
        if (hover && !markHover && tooltip == null) {
            hoverFloor(graphics, l, hoverCx, hoverCz);
        }

        graphics.disableScissor();

        // Appliances outside the view are pinned to the edge, outside the scissor.
        drawOffMap(graphics, l);

        // Drawn outside the scissor at the map's top-right corner.
        HomeKit.northMark(graphics, l.mapX + l.mapSize - 7, l.mapY + 1);
    }

    /** Tooltip for a floor cell: the block, the room and its summary, and light readings. */
    private void hoverFloor(GuiGraphics graphics, HomeLayout l, int cx, int cz) {
        var lines = new ArrayList<Component>();
        Component block = nameAt(cx, cz);
        var picked = roomAt(cx, cz);
        // The plan's cell kind under the cursor, also used below for the stair hints.
        byte under = flat.kind(cx, cz);
        // Plain floor or carpet with nothing on it: the block name says nothing useful.
        boolean panelsFloor = (under == 2 || under == 1) && flat.sym(cx, cz) == 0;

        // A meaningful block name leads, with the room name under it in gray. On bare floor the
        // room name leads instead, and with no room the block name stands alone.
        if (block != null && !panelsFloor) {
            lines.add(block);
            if (picked != null) {
                lines.add(Component.literal(picked.name()).withStyle(ChatFormatting.GRAY));
            }
        } else if (picked != null) {
            lines.add(Component.literal(picked.name()));
        } else if (block != null) {
            lines.add(block);
        }

        // The hovered room gets a translucent white outline unless it is the selected room, which
        // already has one. Then come its on count, its row count and its summed draw, with
        // negative draws counted as 0.
        if (picked != null) {
            if (picked.id() != selectedRoom) {
                contour(graphics, cellSet(picked), 0xC0FFFFFF, 1);
            }
            int on = 0;
            int rows = 0;
            int fe = 0;
            for (var row : flatRows()) {
                if (row.roomId() == picked.id()) {
                    rows++;
                    if (isOn(row)) on++;
                    fe = FeRates.plus(fe, Math.max(0, row.drawFe()));
                }
            }
            lines.add(Component.translatable("gui.create_stats.smart_home.room.summary",
                    on, rows, FeRates.perTick(fe)).withStyle(ChatFormatting.GRAY));
        }

        // Light readouts are given only for cells the plan knows (kind not 0) and only in the
        // light view.
        if (view == View.LIGHT && flat.kind(cx, cz) != 0) {
            lines.add(Component.translatable("gui.create_stats.smart_home.plan.light",
                    flat.light(cx, cz)).withStyle(ChatFormatting.GRAY));
            if (flat.spawnable(cx, cz)) {
                lines.add(Component.translatable("gui.create_stats.smart_home.plan.spawn")
                        .withStyle(ChatFormatting.RED));
            }
            // The hovered cell packed the same way as darkCells and the LampSpot queries expect.
            long cell = RoomFill.pack(cx, cz);
            // On the best lamp spot, two lines are inserted at positions 0 and 1, above the block
            // name: the spot and how many of the dark cells it lights.
            if (lampSpot != null && lampSpot.x() == cx && lampSpot.z() == cz) {
                lines.add(0, Component.translatable("gui.create_stats.smart_home.light.best")
                        .withStyle(ChatFormatting.YELLOW));
                lines.add(1, Component.translatable("gui.create_stats.smart_home.light.best.count",
                        lampSpot.lit(), darkCells.size()).withStyle(ChatFormatting.GRAY));
            } else if (!darkCells.isEmpty() && standsOnFloor(cell) && passesLight(cell)) {
                // What a lamp placed here would light, shaded on the map.
                lines.add(Component.translatable("gui.create_stats.smart_home.light.what_if",
                        LampSpot.lights(cell, darkCells, this::passesLight, 14),
                        darkCells.size()).withStyle(ChatFormatting.YELLOW));
                // The cells LampSpot.reach returns for this cell are shaded translucent yellow,
                // skipping cells outside the view.
                for (long lit : LampSpot.reach(cell, this::passesLight, 2).keySet()) {
                    int lx = RoomFill.unpackX(lit);
                    int lz = RoomFill.unpackZ(lit);
                    if (fit.visible(lx, lz)) {
                        graphics.fill(
                                l.planX + fit.px(lx), l.planY + fit.pz(lz),
                                l.planX + fit.px(lx) + fit.scale(), l.planY + fit.pz(lz) + fit.scale(),
                                0x40FFE066);
                    }
                }
            }
        } else if (block != null && picked == null && !flat.has(cx, cz, 64)) {
            // Outside the light view, a named block on no room and without flag 64 gets the sky
            // line.
            lines.add(Component.translatable("gui.create_stats.smart_home.plan.sky")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Without data there is one storey, so neither stair hint can show.
        int storeys = data == null ? 1 : data.storeys().size();
        // A stair-up hint appears only when a storey above exists and a stair-down hint only above
        // storey 0; otherwise a hovered room gets the pick hint. The stair hints take the room
        // hint's place.
        if (under == 9 && storey < storeys - 1) {
            lines.add(Component.translatable("gui.create_stats.smart_home.plan.stairs.up")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (under == 10 && storey > 0) {
            lines.add(Component.translatable("gui.create_stats.smart_home.plan.stairs.down")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (picked != null) {
            lines.add(Component.translatable("gui.create_stats.smart_home.room.pick")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // An empty line list leaves the tooltip as it was, which is null here, since the caller
        // checked.
        if (!lines.isEmpty()) tooltip = lines;
    }

    /** The name of what stands on a plan cell, or the stair leading up or down from it. */
    private @Nullable Component nameAt(int cx, int cz) {
        // A floor Y of Integer.MIN_VALUE means the plan holds no sampled floor, so there is
        // nothing to name.
        int y = flat.floorY();
        byte kind = flat.kind(cx, cz);
        if (minecraft == null || minecraft.level == null || y == Integer.MIN_VALUE
                || kind == 0) return null;
        // The block standing on the floor sits one above the floor Y.
        BlockPos at = new BlockPos(cx, y + 1, cz);
        BlockState state = minecraft.level.getBlockState(at);
        // Stairs up are searched above the floor, stairs down below it.
        if (kind == 9 || kind == 10) {
            // Kind 9 scans from y+1 to y+7 and kind 10 from y-3 to y, taking the first StairBlock.
            // If none is found, the name is that of the block at y+1.
            int lo = kind == 9 ? y + 1 : y - 3;
            int hi = kind == 9 ? y + 7 : y;
            for (int sy = lo; sy <= hi; sy++) {
                BlockState s = minecraft.level.getBlockState(new BlockPos(cx, sy, cz));
                if (s.getBlock() instanceof StairBlock) { state = s; break; }
            }
            return Component.translatable(
                    kind == 9
                            ? "gui.create_stats.smart_home.plan.up"
                            : "gui.create_stats.smart_home.plan.down",
                    state.getBlock().getName());
        }
        // A non-air block above wins when the standing block is air or the cell is kind 5; if the
        // result is still air, the floor block itself is named.
        BlockState above = minecraft.level.getBlockState(at.above());
        if (!above.isAir() && (state.isAir() || kind == 5)) state = above;
        if (state.isAir()) state = minecraft.level.getBlockState(at.below());
        if (state.isAir()) return null;
        MutableComponent base = state.getBlock().getName();
        // Open doors and trapdoors say so.
        if ((kind == 6 || kind == 7) && flat.has(cx, cz, 1)) {
            return Component.translatable("gui.create_stats.smart_home.plan.open", base);
        }
        return base;
    }

    /**
     * Screen position of a block cell's centre: plan origin, plus the cell offset, plus half a
     * cell. For example, scale 8 and px 16 give planX + 20. Local variables named cx and cz in
     * other methods shadow these helpers.
     */
    private int cx(int blockX) { return layout.planX + fit.px(blockX) + fit.scale() / 2; }
    private int cz(int blockZ) { return layout.planY + fit.pz(blockZ) + fit.scale() / 2; }

    /** Draw the appliance marks. Returns whether one of them is under the cursor. */
    private boolean drawMarks(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY, boolean hover) {
        // No marks and no hover before the first sync.
        if (data == null) return false;
        int s = fit.scale();
        SmartHomeSyncPacket.Row best = null;
        // Distances are squared pixels, so with the strict test against 26 a mark counts as
        // hovered within 5 px (5² = 25).
        int bestDist = 26;

        for (var row : flatRows()) {
            // Rows whose floor is on another storey are skipped; the light view keeps lamps only.
            if (!onStorey(row.floorY())) continue;
            boolean lamp = row.category() == HomeAppliance.Category.LIGHTING.ordinal();
            if (view == View.LIGHT && !lamp) continue;

            // A lamp row is drawn once as a whole by drawLamp; other rows get one mark per visible
            // member.
            if (lamp) drawLamp(graphics, row);

            for (var member : row.members()) {
                if (!fit.visible(member.getX(), member.getZ())) continue;
                int cx = cx(member.getX());
                int cz = cz(member.getZ());
                if (!lamp) {
                    HomeKit.mark(graphics, markOf(row), cx, cz, isOn(row), ledOf(row), false);
                    // Progress bar under a running machine.
                    if (row.running() && row.progress() >= 0 && s >= 8) {
                        // The bar is 7 px wide, filled in proportion to progress, and only drawn
                        // at scale 8 or more, where it fits under the mark.
                        graphics.fill(cx - 3, cz + 4, cx + 4, cz + 6, 0xFF000000);
                        graphics.fill(cx - 3, cz + 4, cx - 3 + Math.round(7 * row.progress()), cz + 5, 0xFF6666FF);
                    }
                }
                // The nearest member across all rows wins; on a tie the earlier row keeps the
                // spot, since the test is strict.
                if (hover) {
                    int dist = (mouseX - cx) * (mouseX - cx) + (mouseY - cz) * (mouseY - cz);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = row;
                    }
                }
                // Each visible member registers a 9 by 9 MARK hit around its centre, lamps
                // included, so every mark can be clicked even without hover.
                hits.add(new Hit(cx - 4, cz - 4, 9, 9, Kind.MARK, row.anchor(), 0));
            }
        }

        // Machines the panel found but could not list.
        if (view == View.PLAN) {
            // Unlisted machines are drawn as dark hollow boxes in the plan view only, and register
            // no hit.
            for (var hint : data.unlisted()) {
                if (!onStorey(hint.floorY())) continue;
                if (fit.visible(hint.pos().getX(), hint.pos().getZ())) {
                    HomeKit.mark(graphics, HomeKit.Mark.BOX, cx(hint.pos().getX()),
                            cz(hint.pos().getZ()), false, 0xFF3A3A3A, true);
                }
            }
        }

        // Where the panel is, and so where the bearings are read from.
        BlockPos at = panel.getBlockPos();
        // The panel's own cell gets the frame icon when it is in view.
        if (fit.visible(at.getX(), at.getZ())) {
            graphics.blit(HomeKit.decoration("frame"), cx(at.getX()) - 4, cz(at.getZ()) - 4,
                    0, 0, 8, 8, 8, 8);
        }

        // mapHover is left for the next frame's list, which uses it to mark the row. The hovered
        // row's members are outlined, highlighted in the world, and given the row tooltip.
        mapHover = best;
        if (best != null) {
            outlineGroup(graphics, best.members(), -1);
            highlight = best.members();
            tooltip = rowTooltip(best, true);
            return true;
        }
        return false;
    }

    /** A lamp row: a bar for a straight strip lamp, otherwise a disc per member. */
    private void drawLamp(GuiGraphics graphics, SmartHomeSyncPacket.Row row) {
        // ON lights the lamp, NO_POWER and SHED show it starved, and every other state shows it
        // off.
        HomeKit.Lamp lamp = switch (state(row)) {
            case ON -> HomeKit.Lamp.LIT;
            case NO_POWER, SHED -> HomeKit.Lamp.STARVED;
            default -> HomeKit.Lamp.OFF;
        };
        List<BlockPos> members = row.members();
        // A strip lamp with several members lying in one line along X or along Z is drawn as a
        // single 5 px bar from end centre to end centre. Bent or diagonal strips fall through to
        // one disc per member.
        if (members.size() > 1 && isStrip(row)) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (var member : members) {
                minX = Math.min(minX, member.getX());
                maxX = Math.max(maxX, member.getX());
                minZ = Math.min(minZ, member.getZ());
                maxZ = Math.max(maxZ, member.getZ());
            }
            if (minZ == maxZ) {
                HomeKit.lampBar(graphics, cx(minX) - 3, cz(minZ) - 2, cx(maxX) + 4, cz(minZ) + 3, lamp);
                return;
            }
            if (minX == maxX) {
                HomeKit.lampBar(graphics, cx(minX) - 2, cz(minZ) - 3, cx(minX) + 3, cz(maxZ) + 4, lamp);
                return;
            }
        }
        // The disc size depends on the scale and on whether the row has several members.
        int size = HomeKit.discSize(fit.scale(), members.size() > 1);
        int tint = discTint(row.colour());
        for (var member : members) {
            if (fit.visible(member.getX(), member.getZ())) {
                HomeKit.lampDisc(graphics, cx(member.getX()), cz(member.getZ()), lamp, size, tint);
            }
        }
    }

    /**
     * Colour ids at or below white's id, white included, keep the default warm yellow. Other dyes
     * are blended with it through PlanPainter.mix at 0.7, after their texture colour is stripped
     * of its alpha byte.
     */
    private static int discTint(int colour) {
        if (colour <= DyeColor.WHITE.getId()) {
            return 0xFFDF4F;
        }
        return PlanPainter.mix(0xFFDF4F, DyeColor.byId(colour).getTextureDiffuseColor() & 0xffffff, 0.7f);
    }

    /**
     * Matches the anchor block's item by registry path only, so any namespace with a strip_lamp
     * item counts.
     */
    private boolean isStrip(SmartHomeSyncPacket.Row row) {
        return BuiltInRegistries.ITEM.getKey(rowStack(row).getItem()).getPath().equals("strip_lamp");
    }

    /** The lit lamps on the storey in view, for the plan's light pools. */
    private List<PlanPainter.Lamp> litLamps() {
        // The light view gets no pools, and neither does the screen before any data.
        List<PlanPainter.Lamp> lamps = new ArrayList<>();
        if (data == null || view == View.LIGHT) return lamps;
        for (var row : flatRows()) {
            // Only lighting rows whose state LampLight.pools accepts and whose floor is on the
            // storey in view give a pool.
            if (row.category() == HomeAppliance.Category.LIGHTING.ordinal() && LampLight.pools(state(row))
                    && onStorey(row.floorY())) {
                long[] cells = new long[row.members().size()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = PlanPainter.pack(row.members().get(i).getX(), row.members().get(i).getZ());
                }
                // The pool strength comes from LampLight.level with the mode index and mode count,
                // and the tint from the row's dye colour.
                lamps.add(new PlanPainter.Lamp(cells, LampLight.level(row.mode(), row.modes().size()),
                        lampTint(row.colour())));
            }
        }
        return lamps;
    }

    /**
     * Same rule as discTint, but with the base colour used for the light pools.
     */
    private static int lampTint(int colour) {
        if (colour <= DyeColor.WHITE.getId()) {
            return 0xFFE066;
        }
        return PlanPainter.mix(0xFFE066, DyeColor.byId(colour).getTextureDiffuseColor() & 0xffffff, 0.7f);
    }

    /** A hash of the lamps, so the plan repaints only when they change. */
    private static long lampsKey(List<PlanPainter.Lamp> lamps) {
        // Rolling hash with multiplier 1000003 that wraps in long arithmetic. For one lamp with
        // cell c, level bits b and tint t, the key is ((1 × 1000003 + c) × 1000003 + b) × 1000003
        // + t.
        long key = lamps.size();
        for (var lamp : lamps) {
            for (long cell : lamp.cells()) {
                key = key * 1000003L + cell;
            }
            key = (key * 1000003L + Float.floatToIntBits(lamp.level())) * 1000003L + lamp.tint();
        }
        return key;
    }

    /**
     * Lighting rows get a bulb, sockets a socket, and everything else a box.
     */
    private static HomeKit.Mark markOf(SmartHomeSyncPacket.Row row) {
        if (row.category() == HomeAppliance.Category.LIGHTING.ordinal()) {
            return HomeKit.Mark.BULB;
        }
        if (row.category() == HomeAppliance.Category.SOCKETS.ordinal()) {
            return HomeKit.Mark.SOCKET;
        }
        return HomeKit.Mark.BOX;
    }

    /**
     * Sockets use pale tones and other rows green or dark, while starved rows of any kind glow
     * amber.
     */
    private static int ledOf(SmartHomeSyncPacket.Row row) {
        boolean socket = row.category() == HomeAppliance.Category.SOCKETS.ordinal();
        return switch (state(row)) {
            case ON -> socket ? 0xFFF0EBD8 : 0xFF55FF55;
            case NO_POWER, SHED -> 0xFFFFAA00;
            case OFF, MISSING -> socket ? 0xFFB8B4A8 : 0xFF3A3A3A;
        };
    }

    /** Wire flow over the storey, the traced wire's feeds, and the wire tooltip. */
    private void drawPowerOverlay(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        // Nothing to draw before the first sync.
        if (data == null) return;
        // The wire band runs from 2 below this storey's floor to 2 below the next storey's floor,
        // or to 8 above the floor on the top storey. Storeys at 64 and 70 give 62 to 68 for storey
        // 0, and the test below treats the upper end as exclusive.
        int lo = storeyY() - 2;
        int hi = data.storeys().size() > storey + 1
                ? data.storeys().get(storey + 1) - 2
                : storeyY() + 8;
        WireGraph graph = wireGraph();
        if (graph.isEmpty()) return;

        // The list hover wins over the map hover. mapHover still holds what drawMarks found on the
        // previous frame, because marks are drawn after this overlay.
        SmartHomeSyncPacket.Row focus = listHover != null ? listHover : mapHover;
        List<int[]> focusCells = null;
        if (focus != null) {
            focusCells = new ArrayList<>();
            for (var member : focus.members()) {
                focusCells.add(new int[] { member.getX(), member.getY(), member.getZ() });
            }
        }

        // WirePlan draws through graphics::fill, converting block columns to pixels with the cx
        // and cz helpers, and takes the focused row's member cells as x, y, z triples.
        WirePlan.draw(graphics::fill, graph, lo, hi, fit.scale(),
                this::cx, this::cz, focusCells);

        // A clicked wire outlines every row it feeds.
        if (wireFocus != null) {
            // The trace is dropped once its wire is no longer in the graph, for example after the
            // wiring changed.
            WireGraph.Wire fx = graph.at(wireFocus[0], wireFocus[1], wireFocus[2]);
            if (fx == null) {
                wireFocus = null;
            } else {
                // Every row fed from below the traced wire is outlined in cyan, if its floor is on
                // this storey.
                for (var row : fedRows(graph.downstream(fx.x(), fx.y(), fx.z()))) {
                    if (onStorey(row.floorY())) outlineGroup(graphics, row.members(), 0xFF55FFFF);
                }
                // The traced wire itself gets a 3 px cyan dot when visible and inside the band.
                if (fit.visible(fx.x(), fx.z()) && fx.y() >= lo && fx.y() < hi) {
                    graphics.fill(cx(fx.x()) - 1, cz(fx.z()) - 1,
                            cx(fx.x()) + 2, cz(fx.z()) + 2, 0xFF55FFFF);
                }
            }
        }

        // The wire tooltip needs the cursor on the plan and a client level to name the block.
        if (!l.onPlan(mouseX, mouseY) || minecraft == null || minecraft.level == null) return;
        int cx = fit.blockX(mouseX - l.planX);
        int cz = fit.blockZ(mouseY - l.planY);
        // The first wire in the band at the hovered column supplies the tooltip, and the method
        // returns right after it.
        for (var wire : graph.band(lo, hi)) {
            if (wire.x() != cx || wire.z() != cz) continue;
            var pos = new BlockPos(wire.x(), wire.y(), wire.z());
            var lines = new ArrayList<Component>();
            lines.add(minecraft.level.getBlockState(pos).getBlock().getName());
            // A negative flow means the flow is not known.
            lines.add(wire.flow() < 0
                    ? Component.translatable("gui.create_stats.smart_home.wire.unknown")
                            .withStyle(ChatFormatting.GRAY)
                    : Component.translatable("gui.create_stats.smart_home.wire.flow",
                            FeRates.perTick(wire.flow())).withStyle(ChatFormatting.GOLD));
            // A wire zero hops from its source is marked as the entry point.
            if (graph.hops(wire.x(), wire.y(), wire.z()) == 0) {
                lines.add(Component.translatable("gui.create_stats.smart_home.wire.entry")
                        .withStyle(ChatFormatting.AQUA));
            }
            // The rows fed downstream of this wire, and their summed non-negative draw.
            var fed = fedRows(graph.downstream(wire.x(), wire.y(), wire.z()));
            int fe = 0;
            for (var row : fed) fe = FeRates.plus(fe, Math.max(0, row.drawFe()));
            lines.add(fed.isEmpty()
                    ? Component.translatable("gui.create_stats.smart_home.wire.feeds_none")
                            .withStyle(ChatFormatting.GRAY)
                    : Component.translatable("gui.create_stats.smart_home.wire.feeds",
                            fed.size(), FeRates.perTick(fe)).withStyle(ChatFormatting.AQUA));
            // The last line says whether a click would start this trace or clear it.
            lines.add(Component.translatable(
                            wireFocus != null && wireFocus[0] == wire.x()
                                    && wireFocus[1] == wire.y() && wireFocus[2] == wire.z()
                            ? "gui.create_stats.smart_home.wire.click_clear"
                            : "gui.create_stats.smart_home.wire.click")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tooltip = lines;
            return;
        }
    }

    /** The rows with a member touching one of the given wire cells. */
    private List<SmartHomeSyncPacket.Row> fedRows(Set<Long> cols) {
        // A row is added once, at its first member that touches one of the given cells.
        var out = new ArrayList<SmartHomeSyncPacket.Row>();
        for (var row : flatRows()) {
            for (var member : row.members()) {
                if (WireGraph.touches(cols, member.getX(), member.getY(), member.getZ())) {
                    out.add(row);
                    break;
                }
            }
        }
        return out;
    }

    /** The wire in the storey band at a column, in the power view. */
    private @Nullable WireGraph.Wire wireAt(int cx, int cz) {
        // Outside the power view this returns null, which is how mouseReleased skips wire clicks
        // in the other views. The band rule is the same as in drawPowerOverlay.
        if (data == null || view != View.POWER) return null;
        int lo = storeyY() - 2;
        int hi = data.storeys().size() > storey + 1
                ? data.storeys().get(storey + 1) - 2
                : storeyY() + 8;
        for (var wire : wireGraph().band(lo, hi)) {
            if (wire.x() == cx && wire.z() == cz) return wire;
        }
        return null;
    }

    /** The wire graph, rebuilt when a new packet brought new wiring. */
    private WireGraph wireGraph() {
        // The graph is rebuilt when none exists, or when the wiring list is a different object
        // that also compares unequal. The identity test spares the full comparison in the usual
        // case, where accept kept the same list.
        if (graph == null || graphSource == null || graphSource != wiring && !graphSource.equals(wiring)) {
            List<WireGraph.Wire> indexed = new ArrayList<>(wiring.size());
            for (var w : wiring) {
                indexed.add(new WireGraph.Wire(
                        w.pos().getX(), w.pos().getY(), w.pos().getZ(), w.flow()));
            }
            graph = new WireGraph(indexed);
            graphSource = wiring;
        }
        return graph;
    }

    private Map<Integer, Integer> drawByRoom() {
        // Non-negative draw summed per room id with FeRates.plus; rows without a room fall under
        // whatever room id they carry.
        Map<Integer, Integer> byRoom = new HashMap<>();
        for (var row : flatRows()) {
            byRoom.merge(row.roomId(), Math.max(0, row.drawFe()), FeRates::plus);
        }
        return byRoom;
    }

    /** The best spot for a new lamp, recomputed when the plan or storey changes. */
    private @Nullable LampSpot.Spot lampSpot;
    /** The spawnable cells found by the last light view draw. */
    private Set<Long> darkCells = Set.of();
    /**
     * Plan generation and storey the lamp spot was last computed for; -1 forces the first
     * computation.
     */
    private int spotGeneration = -1;
    private int spotStorey = -1;

    /** Floor or carpet a lamp can stand on. */
    private boolean standsOnFloor(long cell) {
        byte kind = flat.kind(RoomFill.unpackX(cell), RoomFill.unpackZ(cell));
        return kind == 2 || kind == 1;
    }

    /** Whether light passes a cell; a door only while it is open. */
    private boolean passesLight(long cell) {
        // Cells that PlanGrid.stopsLight rejects block light. A kind 6 cell passes only while
        // flagged 1 (open), and every other kind passes.
        int lx = RoomFill.unpackX(cell);
        int lz = RoomFill.unpackZ(cell);
        byte kind = flat.kind(lx, lz);
        if (PlanGrid.stopsLight(kind)) return false;
        return kind != 6 || flat.has(lx, lz, 1);
    }

    /** Mark the cells where mobs can spawn, and the best spot for a lamp. */
    private void drawSpawnMarks(GuiGraphics graphics, HomeLayout l) {
        int s = fit.scale();
        // Scans the whole sampled plan, not only the visible part, and shares the result with
        // hoverFloor through darkCells.
        Set<Long> spawns = new HashSet<>();
        for (int cz = flat.firstZ(); cz < flat.firstZ() + flat.rows(); cz++) {
            for (int cx = flat.firstX(); cx < flat.firstX() + flat.cols(); cx++) {
                if (flat.spawnable(cx, cz)) spawns.add(RoomFill.pack(cx, cz));
            }
        }
        darkCells = spawns;
        // The best lamp spot is searched again only when the plan generation or the storey
        // changes, not on every frame.
        if (flat.generation() != spotGeneration || storey != spotStorey) {
            spotGeneration = flat.generation();
            spotStorey = storey;
            this.lampSpot = LampSpot.best(spawns, this::standsOnFloor, this::passesLight, 14);
        }
        if (spawns.isEmpty()) return;

        // Red outline around the spawnable area, with no growth.
        contour(graphics, spawns, 0xFFB03030, 0);
        for (long cell : spawns) {
            int px = l.planX + fit.px(RoomFill.unpackX(cell));
            int pz = l.planY + fit.pz(RoomFill.unpackZ(cell));
            // At scale 6 or more a cross is centred with an offset of (s − 5) / 2, so 2 at scale
            // 9. Below that a dot is drawn: 2 by 2 from one pixel left of centre at scale 3 to 5,
            // and 1 by 1 at scale 1 or 2.
            if (s >= 6) {
                HomeKit.spawnCross(graphics, px + (s - 5) / 2, pz + (s - 5) / 2);
            } else {
                // Too small for the cross: dot it.
                graphics.fill(px + s / 2 - (s >= 3 ? 1 : 0), pz + s / 2 - (s >= 3 ? 1 : 0),
                        px + s / 2 + 1, pz + s / 2 + 1, 0xFFFF5555);
            }
        }
        // The lamp spot icon needs scale 6 or more and a spot in view.
        if (lampSpot != null && s >= 6 && fit.visible(lampSpot.x(), lampSpot.z())) {
            HomeKit.lampSpot(graphics, cx(lampSpot.x()), cz(lampSpot.z()));
        }
    }

    /** Where each room's label was placed, and the key it was placed under. */
    private final Map<Integer, LabelPlacer.Spot> labelSpots = new HashMap<>();
    /**
     * The key each spot was placed under; a different key forces placement again.
     */
    private final Map<Integer, Long> labelKeys = new HashMap<>();
    /** The wire clicked for tracing, as {x, y, z}, or null. */
    private @Nullable int[] wireFocus;

    /** Room names (or draw per room in the power view) placed on the map. */
    private void drawRoomLabels(GuiGraphics graphics, HomeLayout l) {
        // Labels need the room list from the config.
        if (config == null) return;
        // The power view labels each room with its draw instead of its name.
        Map<Integer, Integer> byRoom = view == View.POWER ? drawByRoom() : Map.of();
        // Cells taken by appliances, which labels avoid.
        Set<Long> lampCells = new HashSet<>();
        // Every appliance member cell, not only lamps, is collected so labels avoid sitting on
        // marks.
        for (var row : flatRows()) {
            for (var m : row.members()) lampCells.add(RoomFill.pack(m.getX(), m.getZ()));
        }
        // Cells already taken by labels drawn this frame.
        Set<Long> placed = new HashSet<>();
        // Rooms are handled in config order, so earlier rooms claim their label cells first
        // through placed.
        for (var dock : config.rooms()) {
            if (!onStorey(dock.floorY()) || dock.cells().length == 0) continue;
            String text;
            if (view == View.POWER) {
                int fe = byRoom.getOrDefault(dock.id(), 0);
                // In the power view, rooms drawing nothing get no label at all.
                if (fe <= 0) continue;
                text = FeRates.perTick(fe);
            } else {
                text = dock.name();
            }
            // Re-place a label only when something it depends on changes.
            long key = (long) flat.generation() << 40 ^ (long) fit.scale() << 32
                    ^ (long) view.ordinal() << 28 ^ (long) knownRevision << 8
                    ^ lampCells.size() ^ (long) text.hashCode() << 44;
            // Names carry a 10 px room icon; power readings do not.
            boolean icon = view != View.POWER;
            int width = font.width(text) + (icon ? 10 : 0);
            var spot = labelSpots.get(dock.id());
            // A cached spot is reused until the room has none or its key changed; the placement
            // search runs only then.
            if (spot == null || labelKeys.getOrDefault(dock.id(), Long.MIN_VALUE) != key) {
                spot = LabelPlacer.place(cellSet(dock), centreOf(dock), lampCells,
                        c -> flat.isClearFloor(RoomFill.unpackX(c), RoomFill.unpackZ(c)),
                        c -> innerWall(RoomFill.unpackX(c), RoomFill.unpackZ(c)),
                        placed, width, fit.scale());
                // If the full label does not fit, try the icon alone; a negative inset marks that.
                if (spot == null && icon) {
                    spot = LabelPlacer.place(cellSet(dock), centreOf(dock), lampCells,
                            c -> flat.isClearFloor(RoomFill.unpackX(c), RoomFill.unpackZ(c)),
                            c -> innerWall(RoomFill.unpackX(c), RoomFill.unpackZ(c)),
                            placed, 8, fit.scale());
                    if (spot != null) {
                        spot = new LabelPlacer.Spot(spot.x(), spot.z(), -spot.inset() - 1);
                    }
                }
                // The key is stored even when nothing fits, so a room that fails is not searched
                // again until something in the key changes.
                labelKeys.put(dock.id(), key);
                if (spot == null) labelSpots.remove(dock.id());
                else labelSpots.put(dock.id(), spot);
            }
            if (spot == null) continue;
            boolean centred = spot.inset() < 0;
            int offset = centred ? -spot.inset() - 1 : spot.inset();
            // Cells are reserved for the rooms that follow every frame, with the width used when
            // placing, even when the spot came from the cache.
            LabelPlacer.take(placed, spot, centred ? 8 : width, fit.scale());
            // Cells are reserved before the visibility check, so labels outside the view still
            // keep later labels off their cells.
            if (!fit.visible(spot.x(), spot.z())) continue;
            // The box starts at the cell's left edge plus the inset, 4 px above the cell centre.
            int tx = l.planX + fit.px(spot.x()) + offset;
            int ty = cz(spot.z()) - 4;
            if (icon) {
                // The icon-only form passes empty text, so just the room icon shows.
                HomeKit.labelBoxIcon(graphics, font, iconStack(dock.icon()),
                        centred ? "" : text, tx, ty);
            } else {
                HomeKit.labelBox(graphics, font, text, tx, ty);
            }
        }
    }

    /** A wall cell whose every neighbour is wall or flagged 64. */
    private boolean innerWall(int cx, int cz) {
        // Used by LabelPlacer as its second cell test, alongside the clear-floor test.
        if (!PlanGrid.isWallish(flat.kind(cx, cz))) return false;
        for (int side = 0; side < 4; side++) {
            int nx = cx + PlanGrid.dx(side);
            int nz = cz + PlanGrid.dz(side);
            if (!PlanGrid.isWallish(flat.kind(nx, nz)) && !flat.has(nx, nz, 64)) return false;
        }
        return true;
    }

    /** Outline the cells of a group of blocks. */
    private void outlineGroup(GuiGraphics graphics, List<BlockPos> members, int colour) {
        // Members are reduced to x and z, so blocks stacked in one column make a single cell.
        Set<Long> cells = new HashSet<>();
        for (var m : members) cells.add(RoomFill.pack(m.getX(), m.getZ()));
        contour(graphics, cells, colour, 1);
    }

    /** The outer edge of a set of cells, grown out by {@code grow} pixels. */
    private void contour(GuiGraphics graphics, Set<Long> cells, int colour, int grow) {
        int s = fit.scale();
        for (long c : cells) {
            int cx = RoomFill.unpackX(c);
            int cz = RoomFill.unpackZ(c);
            if (!fit.visible(cx, cz)) continue;
            int x0 = layout.planX + fit.px(cx) - grow;
            int z0 = layout.planY + fit.pz(cz) - grow;
            int x1 = x0 + s + grow * 2;
            int z1 = z0 + s + grow * 2;
            if (!cells.contains(RoomFill.pack(cx, cz - 1))) graphics.fill(x0, z0, x1, z0 + 1, colour);
            if (!cells.contains(RoomFill.pack(cx, cz + 1))) graphics.fill(x0, z1 - 1, x1, z1, colour);
            if (!cells.contains(RoomFill.pack(cx - 1, cz))) graphics.fill(x0, z0, x0 + 1, z1, colour);
            if (!cells.contains(RoomFill.pack(cx + 1, cz))) graphics.fill(x1 - 1, z0, x1, z1, colour);
        }
    }

    private Set<Long> cellSet(SmartHomeSyncPacket.Room r) {
        // Cached per room id until a new config clears polyCache; the set is sized at twice the
        // cell count.
        return polyCache.computeIfAbsent(r.id(), id -> {
            Set<Long> s = new HashSet<>(r.cells().length * 2);
            for (long c : r.cells()) s.add(c);
            return s;
        });
    }

    private long centreOf(SmartHomeSyncPacket.Room r) {
        // Computed once per room from its cell set by HouseModel.centreCell, and kept until a new
        // config arrives.
        return polyCentres.computeIfAbsent(r.id(), id -> HouseModel.centreCell(cellSet(r)));
    }

    /** Players on the storey: an icon with a view cone, named unless it is you. */
    private void drawPlayers(GuiGraphics graphics, HomeLayout l) {
        // Players are hidden in the light view and before the first sync.
        if (data == null || view == View.LIGHT) return;
        // Your own marker is left unlabelled by comparing each name against the local player's
        // profile name.
        String self = minecraft == null || minecraft.player == null
                ? "" : minecraft.player.getGameProfile().getName();
        for (var player : data.players()) {
            if (!onStorey(player.floorY())) continue;
            if (!fit.visible(player.x(), player.z())) continue;
            int cx = cx(player.x());
            int cz = cz(player.z());
            PoseStack ps = graphics.pose();
            ps.pushPose();
            // The icon and cone are drawn in a frame moved to the player's cell centre and rotated
            // by yaw plus 180 degrees. The cone length is 2 × scale + 4, capped at 24: 16 at scale
            // 6, and 24 at scale 10 or more.
            ps.translate(cx, cz, 0);
            ps.mulPose(Axis.ZP.rotationDegrees(player.yaw() + 180));
            HomeKit.viewCone(graphics, Math.min(24, 2 * fit.scale() + 4));
            graphics.blit(HomeKit.decoration("player"), -4, -4, 0, 0, 8, 8, 8, 8);
            ps.popPose();
            // The name box sits 6 px right of the icon, unrotated.
            if (!player.name().equals(self)) {
                HomeKit.labelBox(graphics, font, player.name(), cx + 6, cz - 4);
            }
        }
    }

    /** Appliances outside the view are pinned to the map's edge, and stay clickable. */
    private void drawOffMap(GuiGraphics graphics, HomeLayout l) {
        // Rows on this storey whose anchor is out of view are pinned inside the plan edge with a
        // margin of 3 px. Their MARK hits make a pin act like the mark itself: left switches the
        // row, right opens it in the list.
        if (data == null || view == View.LIGHT) return;
        for (var row : flatRows()) {
            BlockPos p = row.anchor();
            if (fit.visible(p.getX(), p.getZ()) || !onStorey(row.floorY())) continue;
            int px = l.planX + fit.clampInside(fit.px(p.getX()) + fit.scale() / 2, 3);
            int pz = l.planY + fit.clampInside(fit.pz(p.getZ()) + fit.scale() / 2, 3);
            graphics.blit(HomeKit.decoration("player_off_map"), px - 4, pz - 4, 0, 0, 8, 8, 8, 8);
            hits.add(new Hit(px - 4, pz - 4, 9, 9, Kind.MARK, row.anchor(), 0));
        }
    }

    // --- foot strip ---

    /** Storey switcher on the left, view buttons on the right, and Fit when panned or zoomed. */
    private void drawFoot(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        int y = l.footY;
        // At least one storey, so the bounds checks below never go negative.
        int storeys = data == null ? 1 : Math.max(1, data.storeys().size());

        int x = l.mapX;
        // The storey switcher shows only with two or more storeys. < is disabled on the lowest
        // storey and > on the highest, and buttonHit registers no hit for a disabled button.
        if (storeys > 1) {
            buttonHit(graphics, Component.literal("<"), x, y, 14, 14, mouseX, mouseY, storey > 0, Kind.FLOOR_PREV, null, 0);
            Component floor = storeyName();
            graphics.drawString(font, floor, x + 18, y + 3, 0xFF404040, false);
            x += 22 + font.width(floor);
            buttonHit(graphics, Component.literal(">"), x, y, 14, 14, mouseX, mouseY, storey < storeys - 1, Kind.FLOOR_NEXT, null, 0);
            x += 18;
        }

        int end = layout.mapX + layout.mapSize;
        // View buttons are laid out right to left from the map's right edge, each as wide as its
        // text plus 12, with 2 px gaps. The current view's button is disabled.
        for (int i = View.values().length - 1; i >= 0; i--) {
            View which = View.values()[i];
            Component label = Component.translatable("gui.create_stats.smart_home.view." + key(which));
            int w = font.width(label) + 12;
            end -= w;
            buttonHit(graphics, label, end, y, w, 14, mouseX, mouseY, which != view, Kind.VIEW, which, 0);
            if (mouseX >= end && mouseX < end + w && mouseY >= y && mouseY < y + 14) {
                tooltip = List.of(label, Component.translatable(
                                "gui.create_stats.smart_home.view." + key(which) + ".hint")
                        .withStyle(ChatFormatting.GRAY));
            }
            end -= 2;
        }

        // Fit appears only when zoomed or panned, and only if it fits between the storey switcher
        // and the view buttons. The local name fit shadows the field here.
        if (zoom != 0 || panX != 0 || panZ != 0) {
            Component fit = Component.translatable("gui.create_stats.smart_home.fit");
            int w = font.width(fit) + 10;
            if (x + w <= end) buttonHit(graphics, fit, x, y, w, 14, mouseX, mouseY, true, Kind.FIT, null, 0);
        }
    }

    private static String key(View view) {
        return view.name().toLowerCase(Locale.ROOT);
    }

    /** The storey label, noting when it is the storey you stand on. */
    private Component storeyName() {
        // The label is 1-based. mine compares the storey band of the floor under the local player
        // with the one in view.
        int floor = Math.max(0, storey);
        boolean mine = data != null && !data.storeys().isEmpty()
                && minecraft != null && minecraft.player != null
                && FloorBands.storeyOf(data.storeys(),
                        HomeSegment.floorUnder(minecraft.level, minecraft.player.blockPosition())) == floor;
        return Component.translatable(mine
                ? "gui.create_stats.smart_home.floor.n_you"
                : "gui.create_stats.smart_home.floor.n", floor + 1);
    }

    // --- side panel ---

    private void drawSide(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        int x = l.sideX;
        int w = l.sideW;
        int y = l.sideY;

        // The all-on and all-off buttons are enabled only when at least one lighting row exists.
        boolean anyLight = false;
        for (var row : flatRows()) {
            anyLight |= row.category() == HomeAppliance.Category.LIGHTING.ordinal();
        }
        Component on = Component.translatable("gui.create_stats.smart_home.lights_on");
        Component off = Component.translatable("gui.create_stats.smart_home.lights_off");
        int wOn = font.width(on) + 12;
        int wOff = font.width(off) + 12;
        buttonHit(graphics, on, x, y, wOn, 14, mouseX, mouseY, anyLight, Kind.ALL_ON, null, 0);
        buttonHit(graphics, off, x + wOn + 3, y, wOff, 14, mouseX, mouseY, anyLight, Kind.ALL_OFF, null, 0);
        // One tooltip covers both buttons and the 3 px gap between them.
        if (mouseX >= x && mouseX < x + wOn + 3 + wOff && mouseY >= y && mouseY < y + 14) {
            tooltip = List.of(Component.translatable("gui.create_stats.smart_home.lights.hint")
                    .withStyle(ChatFormatting.GRAY));
        }

        // The house-wide draw on the right of the same row.
        int fe = 0;
        // House-wide draw, right-aligned on the same row as the buttons.
        for (var row : flatRows()) fe = FeRates.plus(fe, Math.max(0, row.drawFe()));
        String read = FeRates.perTick(fe);
        graphics.drawString(font, read, x + w - font.width(read), y + 3, 0xFF404040, false);
        y += 18;

        // The power and light views put their strip between the buttons and the list, and the list
        // starts 3 px below it.
        if (view == View.POWER) {
            y = drawPowerStrip(graphics, x, y, w, mouseX, mouseY) + 3;
        } else if (view == View.LIGHT) {
            y = drawLightStrip(graphics, x, y, w, mouseX, mouseY) + 3;
        }

        drawList(graphics, l, x, y, w, mouseX, mouseY);
    }

    private void drawList(GuiGraphics graphics, HomeLayout l, int left, int top, int width, int mouseX, int mouseY) {
        int bottom = l.sideBottom;
        // The list's width, leaving room for the scroll rail.
        int right = width - 6;
        // The well is right = width − 6 wide, leaving the last strip for the 7 px scroll rail
        // drawn at left + right − 1.
        HomeKit.well(graphics, left, top, right, bottom - top);

        graphics.enableScissor(left + 1, top + 1, left + right - 1, bottom - 1);

        // Ease towards the target scroll position.
        listScrollShown += (listScroll - listScrollShown) * 0.35f;
        // Each frame closes 35% of the remaining gap and then snaps within half a pixel. A jump
        // from 0 to 100 shows 35, then 57.75, then about 72.5, and so on.
        if (Math.abs(listScroll - listScrollShown) < 0.5f) listScrollShown = listScroll;
        // The shown offset is subtracted from y, so the content moves up as the list scrolls down.
        int sway = Math.round(listScrollShown);

        // Every hover test and hit in the list is gated on this, so rows scrolled under the frame
        // edges stay inert.
        boolean listHovered = mouseY >= top && mouseY < bottom && mouseX >= left && mouseX < left + right;
        int y = top + 2 - sway;

        List<SmartHomeSyncPacket.Row> rows = topRows();
        // The empty message appears only when there are neither rows nor unlisted machines.
        if (rows.isEmpty() && (data == null || data.unlisted().isEmpty())) {
            // Without mains the list is empty for a different reason.
            Component empty = Component.translatable(data != null && !data.awake()
                    ? "gui.create_stats.smart_home.empty_dark"
                    : "gui.create_stats.smart_home.empty");
            for (var line : font.split(empty, right - 10)) {
                graphics.drawString(font, line, left + 5, y + 3, 0xFFE8E8E8, true);
                y += 10;
            }
        }

        // Rows sharing a name get a bearing to tell them apart.
        Map<String, Integer> nameCounts = new HashMap<>();
        // Names are counted over all rows, plugged children included, to decide which rows need a
        // bearing.
        for (var row : flatRows()) {
            nameCounts.merge(row.name().getString(), 1, Integer::sum);
        }

        // HomeGroups.of groups the top rows using the room order, and is told whether the power
        // view is open.
        for (var group : HomeGroups.of(rows, roomOrder(), view == View.POWER)) {
            boolean now = group.kind() == HomeGroups.Kind.NOW;
            // A pending scroll to a group sets listScroll to the header's content offset, which
            // brings the header to the top edge; the target is used once and the list eases there.
            if (scrollToGroup == group.key()) {
                listScroll = y + sway - top - 2;
                scrollToGroup = Long.MIN_VALUE;
            }
            y = drawGroupHeader(graphics, left, y, right, group, mouseX, mouseY, listHovered, top, bottom);

            // The picked room's editor sits under its header.
            if (group.kind() == HomeGroups.Kind.ROOM && group.id() == selectedRoom) {
                y = drawRoomEditor(graphics, left, y, right, group.id(), mouseX, mouseY,
                        listHovered, top, bottom);
            }

            for (var row : group.rows()) {
                // Copies in the NOW group are never scroll targets, because the row's controls
                // open under its copy in its own group.
                if (!now && scrollToRow != null && scrollToRow.equals(row.anchor())) {
                    // Rows scroll to 22 instead of 2, leaving 20 px, about one row, above the
                    // target.
                    listScroll = y + sway - top - 22;
                    scrollToRow = null;
                }
                // drawRow returns the next y whether or not the row was drawn, so the content
                // height stays exact for rows scrolled out of view.
                y = drawRow(graphics, left, y, right, row, false, now, nameCounts, mouseX, mouseY, listHovered, top, bottom);
                // The NOW group lists rows without their plugged-in children.
                if (now) continue;
                for (var sub : row.plugged()) {
                    if (scrollToRow != null && scrollToRow.equals(sub.anchor())) {
                        listScroll = y + sway - top - 22;
                        scrollToRow = null;
                    }
                    y = drawRow(graphics, left, y, right, sub, true, false, nameCounts, mouseX, mouseY, listHovered, top, bottom);
                }
            }
            // 3 px gap after every group.
            y += 3;
        }

        if (data != null && !data.unlisted().isEmpty()) {
            y = drawUnlisted(graphics, left, y, right, mouseX, mouseY, listHovered, top, bottom);
        }

        if (data != null && data.dropped() > 0) {
            Component more = Component.translatable("gui.create_stats.smart_home.list.dropped", data.dropped());
            // The dropped-rows note is drawn only when near the view; otherwise its wrapped height
            // is still added.
            if (y + 20 > top && y < bottom) {
                for (var line : font.split(more, right - 10)) {
                    graphics.drawString(font, line, left + 5, y + 3, 0xFFD8D8D8, true);
                    y += 10;
                }
            } else {
                y += 10 * font.split(more, right - 10).size();
            }
            y += 3;
        }

        graphics.disableScissor();

        // Total content height, independent of the current scroll.
        listContent = y + sway - top;
        int viewport = bottom - top;
        // Clamps the target into 0 to content − viewport + 2; for content 300 and viewport 200 the
        // largest scroll is 102.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, listContent - viewport + 2)));

        // The scroll rail, with a knob when the list overflows.
        HomeKit.well(graphics, left + right - 1, top, 7, viewport);
        if (listContent > viewport) {
            // The knob is viewport² / content tall, at least 12: a 200 px viewport over 400 px of
            // content gives 100.
            int knob = Math.max(12, viewport * viewport / Math.max(1, listContent));
            int steps = listContent - viewport + 2;
            // The knob travels viewport − 2 − knob pixels over content − viewport + 2 scroll
            // steps. With the numbers above and the shown scroll at 101, the knob's top sits at
            // top + 1 + 98 × 101 / 202 = top + 50.
            int ky = top + 1 + (int) ((long) (viewport - 2 - knob) * sway / Math.max(1, steps));
            graphics.blitSprite(HomeKit.SCROLLER, left + right, ky, 5, knob);
            // The knob height rides in the hit value, so dragScroller can map the pointer back to
            // a scroll.
            hits.add(new Hit(left + right - 1, top, 7, viewport, Kind.SCROLLER, null, knob));
        }

        // Kept for dragScroller, which runs between frames.
        listTop = top;
        listSpan = viewport;
        // Registered after every row hit, so mouseClicked meets it first. onHit returns false for
        // LIST, and the search goes on to the regions beneath; while an overlay is open, a click
        // on it closes the overlay.
        hits.add(new Hit(left, top, width, viewport, Kind.LIST, null, 0));
    }

    /**
     * List top edge and visible height as of the last drawList.
     */
    private int listTop, listSpan;
    /**
     * Set while the rail knob is grabbed; mouseReleased clears it.
     */
    private boolean scrollerHeld;
    /** Height of the scroll knob being dragged. */
    private int scrollerKnob;

    /** A drag on the rail: the knob's centre follows the pointer. */
    private void dragScroller(double mouseY, int knob) {
        // The knob centre follows the pointer over the free track. With listSpan 200 and knob 100
        // the track is 98, so a pointer at listTop + 100 gives 0.5 × 102 = 51.
        int track = Math.max(1, listSpan - 2 - knob);
        double at = (mouseY - listTop - 1 - knob / 2.0) / track;
        // The shown scroll is set as well, so dragging moves the list at once instead of easing.
        listScroll = (int) Math.round(Math.max(0, Math.min(1, at)) * Math.max(0, listContent - listSpan + 2));
        listScrollShown = listScroll;
    }

    /** Room ids in list order: the panel's own room first, the rest by name. */
    private List<Integer> roomOrder() {
        if (config == null || config.rooms().isEmpty()) return List.of();
        int panelRoom = panelRoom();
        List<SmartHomeSyncPacket.Room> rooms = new ArrayList<>(config.rooms());
        // Panel room first, then case-insensitive name, then id for rooms with equal names.
        rooms.sort(Comparator
                .comparingInt((SmartHomeSyncPacket.Room r) -> r.id() == panelRoom ? 0 : 1)
                .thenComparing(SmartHomeSyncPacket.Room::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(SmartHomeSyncPacket.Room::id));
        List<Integer> ids = new ArrayList<>(rooms.size());
        for (var r : rooms) ids.add(r.id());
        return ids;
    }

    /** The room on the panel's storey that holds the panel's cell or a cell beside it, or -1. */
    private int panelRoom() {
        // Only rooms on the panel's own storey count. The four horizontal neighbours are checked
        // before the panel's own cell, and the first room in config order with a match wins.
        if (config == null || data == null) return -1;
        BlockPos at = panel.getBlockPos();
        for (var room : config.rooms()) {
            if (!onStoreyOf(room.floorY(), data.panelStorey())) continue;
            Set<Long> cells = cellSet(room);
            for (var dir : Direction.Plane.HORIZONTAL) {
                if (cells.contains(RoomFill.pack(at.getX() + dir.getStepX(), at.getZ() + dir.getStepZ()))) {
                    return room.id();
                }
            }
            if (cells.contains(RoomFill.pack(at.getX(), at.getZ()))) return room.id();
        }
        return -1;
    }

    /** Whether a floor Y belongs to the given storey. */
    private boolean onStoreyOf(int floorY, int storey) {
        // Without data or storeys every floor matches, as in onStorey.
        if (data == null || data.storeys().isEmpty()) return true;
        return FloorBands.storeyOf(data.storeys(), floorY) == storey;
    }

    private int drawGroupHeader(GuiGraphics graphics, int left, int y, int right,
                                HomeGroups.Group group, int mouseX, int mouseY,
                                boolean listHovered, int listTop, int bottom) {
        // A header out of view is skipped but still takes 19 px, so the layout is the same whether
        // or not it is drawn.
        if (y + 18 <= listTop || y >= bottom) return y + 18 + 1;

        var room = group.kind() == HomeGroups.Kind.ROOM ? room(group.id()) : null;
        // The selected room's header is drawn lighter.
        boolean lifted = room != null && room.id() == selectedRoom;
        int back = lifted ? 0xFF9C9C9C : 0xFF7B7B7B;
        graphics.fill(left + 1, y - 1, left + right - 1, y + 18 - 1, back);
        graphics.fill(left + 1, y + 18 - 1, left + right - 1, y + 18, 0xFF5E5E5E);

        ItemStack icon;
        String title;
        switch (group.kind()) {
            case ROOM -> {
                // A room group whose room is no longer in the config falls back to a lantern and
                // an empty title.
                icon = room == null ? new ItemStack(Items.LANTERN) : iconStack(room.icon());
                title = room == null ? "" : room.name();
            }
            case KIND -> {
                icon = kindIcon(HomeAppliance.Category.byOrdinal(group.id()));
                title = HomeAppliance.Category.byOrdinal(group.id()).label().getString();
            }
            case NOW -> {
                icon = new ItemStack(Items.CLOCK);
                title = Component.translatable("gui.create_stats.smart_home.now_group").getString();
            }
            // Every other kind of group is shown as the elsewhere group with a compass.
            default -> {
                icon = new ItemStack(Items.COMPASS);
                title = Component.translatable("gui.create_stats.smart_home.elsewhere").getString();
            }
        }
        graphics.renderItem(icon, left + 3, y);

        // NOW groups count their rows as listed; other groups include plugged children.
        var shown = group.kind() == HomeGroups.Kind.NOW ? group.rows() : flatten(group.rows());
        int on = 0;
        int total = 0;
        // Room and elsewhere groups switch their lights only.
        boolean switched = group.kind() == HomeGroups.Kind.ROOM
                || group.kind() == HomeGroups.Kind.ELSEWHERE;
        boolean hasSwitchable = false;
        boolean lightsOn = false;
        for (var row : shown) {
            total++;
            if (isOn(row)) on++;
            // Room and elsewhere groups consider only their lighting rows for the switch; kind
            // groups consider every row.
            if (switched && row.category() != HomeAppliance.Category.LIGHTING.ordinal()) continue;
            hasSwitchable = true;
            lightsOn |= switchedOn(row);
        }
        // The group switch shows only where there is something for it to switch.
        boolean full = group.kind() != HomeGroups.Kind.NOW && hasSwitchable;
        // The 18 px switch takes the right 21 px when shown; otherwise the text may run to 3 px
        // from the edge.
        int rail = full ? left + right - 21 : left + right - 3;

        String count = group.kind() == HomeGroups.Kind.NOW
                ? Component.translatable("gui.create_stats.smart_home.now_group.count", total).getString()
                : Component.translatable("gui.create_stats.smart_home.count_on", on, total).getString();
        // Title budget: from the text start to the rail, less the count and two 6 px gaps, never
        // below 20 px.
        int room_ = rail - 6 - (left + 22) - font.width(count) - 6;
        String name = HomeKit.trim(font, title, Math.max(20, room_));
        graphics.drawString(font, name, left + 22, y + 5, 0xFFFFFFFF, true);
        graphics.drawString(font, count, left + 22 + font.width(name) + 6, y + 5, 0xFFD8D8D8, false);

        boolean onSwitch = full && listHovered
                && mouseX >= rail && mouseX < rail + 18 && mouseY >= y && mouseY < y + 18;
        if (full) HomeKit.lampSwitch(graphics, rail, y - 1, lightsOn, onSwitch);

        if (listHovered) {
            // The switch value is 1 when any counted row is switched on. For rooms and elsewhere
            // it becomes the same roomLights flag that ALL_OFF sends, so a lit group is switched
            // off and a dark one on.
            if (full) hits.add(new Hit(rail, y - 1, 18, 18, Kind.GROUP_SWITCH, group, lightsOn ? 1 : 0));
            if (group.kind() == HomeGroups.Kind.ROOM) {
                // Picking covers the header left of the rail, so it never overlaps the switch.
                hits.add(new Hit(left, y - 1, rail - left, 18, Kind.GROUP_PICK, group.id(), 0));
            }
        }
        // The wording tells lamps-only switching (rooms, elsewhere) apart from whole-group
        // switching.
        if (onSwitch) {
            tooltip = List.of(
                    Component.literal(title),
                    Component.translatable(switched
                            ? lightsOn
                                    ? "gui.create_stats.smart_home.group.lamps_off"
                                    : "gui.create_stats.smart_home.group.lamps_on"
                            : lightsOn
                                    ? "gui.create_stats.smart_home.group.off"
                                    : "gui.create_stats.smart_home.group.on")
                            .withStyle(ChatFormatting.GRAY));
        } else if (listHovered && room != null && mouseX >= left && mouseX < rail
                && mouseY >= y && mouseY < y + 18) {
            tooltip = List.of(
                    Component.literal(title),
                    Component.translatable(lifted
                                    ? "gui.create_stats.smart_home.room.unpick"
                                    : "gui.create_stats.smart_home.room.settings")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        return y + 18 + 1;
    }

    private static ItemStack kindIcon(HomeAppliance.Category category) {
        return new ItemStack(switch (category) {
            case LIGHTING -> Items.REDSTONE_LAMP;
            case KITCHEN -> Items.CAKE;
            case LAUNDRY -> Items.WATER_BUCKET;
            case SOCKETS -> Items.REDSTONE;
            case OTHER -> Items.COMPARATOR;
        });
    }

    /** The picked room's editor: icon slot, rename field and the follow checkbox. */
    private int drawRoomEditor(GuiGraphics graphics, int left, int y, int right, int id,
                               int mouseX, int mouseY, boolean listHovered, int listTop, int bottom) {
        // A room missing from the config takes no space.
        var editing = room(id);
        if (editing == null) return y;
        // Two lines of 20 px: icon and name, then the follow checkbox.
        int height = 20 * 2;
        // Out of view it is skipped but keeps its height, like the rows.
        if (y + height <= listTop || y >= bottom) return y + height + 1;

        graphics.fill(left + 1, y - 1, left + right - 1, y + height, 0xFFA2A2A2);

        HomeKit.slot(graphics, left + 3, y);
        graphics.renderItem(iconStack(editing.icon()), left + 4, y + 1);
        if (listHovered) hits.add(new Hit(left + 3, y, 18, 18, Kind.ROOM_ICON, editing.id(), 0));
        if (listHovered && mouseX >= left + 3 && mouseX < left + 21 && mouseY >= y && mouseY < y + 18) {
            HomeKit.slotHighlight(graphics, left + 3, y);
            tooltip = List.of(
                    Component.translatable("gui.create_stats.smart_home.rooms.icon"),
                    Component.translatable("gui.create_stats.smart_home.rooms.icon.hint")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }

        int fieldWidth = right - 28;
        // While this room is being renamed, the shared name box covers the name button and is
        // drawn here in list order.
        if (renameKind == 1 && renameId == editing.id()) {
            placeBox(left + 24, y + 1, right - 28, 16);
            nameBox.render(graphics, mouseX, mouseY, 0);
        } else {
            // Passing −1 as mouseX keeps the button from showing hover when the list is not
            // hovered.
            buttonHit(graphics, Component.literal(editing.name()), left + 24, y + 2, fieldWidth, 14,
                    listHovered ? mouseX : -1, mouseY, listHovered, Kind.ROOM_RENAME, editing.id(), 0);
            if (listHovered && mouseX >= left + 24 && mouseX < left + right - 4 && mouseY >= y + 2 && mouseY < y + 16) {
                tooltip = List.of(Component.translatable("gui.create_stats.smart_home.rename.hint")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        Component follow = Component.translatable("gui.create_stats.smart_home.rooms.follow");
        boolean onFollow = listHovered && mouseX >= left + 3 && mouseX < left + 24 + font.width(follow)
                && mouseY >= y + 21 && mouseY < y + 38;
        HomeKit.checkbox(graphics, font, follow, left + 3, y + 21, editing.follow(), onFollow, -1);
        // The hit carries the current follow state, and onHit sends the opposite.
        if (listHovered) hits.add(new Hit(left + 3, y + 21, 21 + font.width(follow), 17, Kind.ROOM_FOLLOW, editing.id(), editing.follow() ? 1 : 0));
        if (onFollow) {
            tooltip = List.of(follow, Component.translatable("gui.create_stats.smart_home.rooms.follow.hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        return y + height + 1;
    }

    private int drawRow(GuiGraphics graphics, int left, int y, int right, SmartHomeSyncPacket.Row row,
                        boolean isSub, boolean now, Map<String, Integer> nameCounts, int mouseX, int mouseY, boolean listHovered,
                        int listTop, int bottom) {
        // A row is open when its anchor equals openRow, but never inside the NOW group, so the
        // controls show under one copy only.
        boolean anchored = !now && row.anchor().equals(openRow);
        int indent = isSub ? 9 : 0;
        // Closed rows are 20 px. Open rows add their controls plus 21, for example 17 + 21 = 38
        // for a row with only the rename and unlink buttons.
        int fullHeight = anchored ? rowControlsHeight(row) + 21 : 20;

        // Rows out of view still advance y by their full height.
        boolean hidden = y + fullHeight <= listTop || y >= bottom;
        if (hidden) return y + fullHeight + 1;

        if (anchored) {
            graphics.fill(left + 1, y - 1, left + right - 1, y + fullHeight - 1, 0xFFA2A2A2);
        } else if (mapHover != null && row.anchor().equals(mapHover.anchor())) {
            graphics.fill(left + 1, y - 1, left + right - 1, y + fullHeight - 1, 0xFF9C9C9C);
        }

        // Plugged-in appliances hang off their socket.
        if (isSub) {
            // A short elbow links a plugged row to its socket above.
            graphics.fill(left + 6, y - 2, left + 7, y + 9, 0xFF555555);
            graphics.fill(left + 6, y + 8, left + 2 + indent, y + 9, 0xFF555555);
        }

        int slotX = left + 3 + indent;
        boolean onSlot = listHovered && mouseX >= slotX && mouseX < slotX + 18 && mouseY >= y && mouseY < y + 18;
        drawSlot(graphics, slotX, y, row, onSlot);

        if (listHovered) {
            // ROW_OPEN spans the row and is added before ROW_TOGGLE, so the slot's hit lies on top
            // and takes clicks on the slot. The value flags a NOW copy.
            hits.add(new Hit(left, y, right, 20, Kind.ROW_OPEN, row.anchor(), now ? 1 : 0));
            // The value carries switchedOn, which onHit passes to the gate packet as MARK does.
            hits.add(new Hit(slotX, y, 18, 18, Kind.ROW_TOGGLE, row.anchor(), switchedOn(row) ? 1 : 0));
        }

        int textX = slotX + 21;
        // A bare draw figure without units, negative values shown as 0.
        String power = String.valueOf(Math.max(0, row.drawFe()));
        int valueRight = left + right - 5;
        // The name yields to the draw figure.
        int nameBudget = valueRight - font.width(power) - 4 - textX;
        // Multi-member rows append two spaces, x and the member count.
        String label = row.name().getString() + (row.members().size() > 1 ? "  x" + row.members().size() : "");
        String name = HomeKit.trim(font, label, nameBudget);
        graphics.drawString(font, name, textX, y + 1, 0xFFFFFFFF, true);
        // Rows sharing a name show their bearing from the panel.
        if (nameCounts.getOrDefault(row.name().getString(), 0) > 1) {
            // The bearing from the panel is drawn only if it fits before the draw figure.
            String bearing = HomeSegment.bearing(this.panel.getBlockPos(), row.anchor()).getString();
            int bx = textX + font.width(name) + 4;
            if (bx + font.width(bearing) <= valueRight - font.width(power) - 4) {
                graphics.drawString(font, bearing, bx, y + 1, 0xFFD0D0D0, false);
            }
        }
        // The figure is white while drawing and gray at 0.
        graphics.drawString(font, power, valueRight - font.width(power), y + 1,
                row.drawFe() > 0 ? 0xFFFFFFFF : 0xFFB8B8B8, true);

        // The status text is trimmed to the row width after the 6 px dot.
        Component status = statusLine(row);
        HomeKit.dot(graphics, textX, y + 12, statusDot(row));
        graphics.drawString(font, HomeKit.trim(font, status.getString(), valueRight - (textX + 6)),
                textX + 6, y + 10, statusInk(row), false);

        // Hovering the row highlights its members in the world, tells the map through listHover,
        // and gives either the full row tooltip (on the slot) or the open/close hint.
        if (listHovered && mouseX >= left && mouseX < left + right && mouseY >= y && mouseY < y + 20) {
            highlight = row.members();
            listHover = row;
            tooltip = onSlot ? rowTooltip(row, false) : List.of(
                    row.name(),
                    Component.translatable(anchored
                                    ? "gui.create_stats.smart_home.row.close"
                                    : "gui.create_stats.smart_home.row.open")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }

        if (anchored) {
            drawRowControls(graphics, textX, y + 21, valueRight - textX, row,
                    mouseX, mouseY, listHovered);
        }
        return y + fullHeight + 1;
    }

    private int rowControlsHeight(SmartHomeSyncPacket.Row row) {
        // 17 px for a mode slider when there are several modes, 28 for two rows of dyes when the
        // colour is set, and 17 for the button row. A dimmable coloured lamp gives 62, so its open
        // row is 83 tall.
        int h = 0;
        if (row.modes().size() > 1) h += 17;
        if (row.colour() >= 0) h += 28;
        // Rename and Unlink.
        h += 17;
        return h;
    }

    private void drawRowControls(GuiGraphics graphics, int x, int y, int width, SmartHomeSyncPacket.Row row,
                                 int mouseX, int mouseY, boolean listHovered) {
        if (row.modes().size() > 1) {
            int modes = row.modes().size();
            // The label shows the mode name at the clamped mode index.
            Component lhs = Component.translatable(modeLabelKey(row),
                    row.modes().get(Math.max(0, Math.min(modes - 1, row.mode()))));
            boolean hovered = listHovered && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 14;
            // The slider position is mode / (modes − 1): mode 2 of 5 modes sits at 0.5.
            float fraction = modes <= 1 ? 0 : (float) row.mode() / (modes - 1);
            HomeKit.slider(graphics, font, lhs, x, y, width, 14, fraction, hovered);
            // The hit carries the mode count, which applySlider needs to turn a pointer position
            // into a mode.
            if (listHovered) hits.add(new Hit(x, y, width, 14, Kind.MODE, row.anchor(), modes));
            y += 17;
        }
        if (row.colour() >= 0) {
            Component label = Component.translatable("gui.create_stats.smart_home.colour");
            graphics.drawString(font, label, x, y + 4, 0xFF404040, false);
            // The palette starts at least 34 px in: 16 dyes in two rows of 8, 16 px apart across
            // and 13 down, each hit carrying the dye id.
            int left = x + Math.max(34, font.width(label) + 4);
            for (int i = 0; i < 16; i++) {
                DyeColor colour = DyeColor.byId(i);
                int cx = left + (i % 8) * 16;
                int cy = y + (i / 8) * 13;
                graphics.renderItem(new ItemStack(DyeItem.byColor(colour)), cx, cy - 2);
                if (i == row.colour()) {
                    HomeKit.outline(graphics, cx - 1, cy - 3, 18, 14, 0xFFFFFFFF);
                }
                if (listHovered) hits.add(new Hit(cx, cy - 2, 16, 13, Kind.COLOUR, row.anchor(), i));
                if (listHovered && mouseX >= cx && mouseX < cx + 16 && mouseY >= cy - 2 && mouseY < cy + 11) {
                    tooltip = List.of(Component.translatable("color.minecraft." + colour.getName()));
                }
            }
            y += 28;
        }

        // The two buttons split the width around a 3 px gap: 120 px gives 58 and 59.
        int half = (width - 3) / 2;
        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.rename"), x, y, half, 14,
                listHovered ? mouseX : -1, mouseY, listHovered, Kind.ROW_RENAME, row.anchor(), 0);
        // Only manually linked rows can be unlinked.
        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.unlink"), x + half + 3, y, width - half - 3, 14,
                listHovered ? mouseX : -1, mouseY, listHovered && row.manual(), Kind.UNLINK, row.anchor(), 0);
        // The disabled unlink button has no hit, so this tooltip is drawn by hand for rows that
        // were not linked manually.
        if (listHovered && !row.manual() && mouseX >= x + half + 3 && mouseX < x + width
                && mouseY >= y && mouseY < y + 14) {
            tooltip = List.of(Component.translatable("gui.create_stats.smart_home.unlink.found")
                    .withStyle(ChatFormatting.GRAY));
        }
        // While this row is being renamed, the box is laid over the button row.
        if (renameKind == 0 && row.anchor().equals(renameRow)) {
            placeBox(x, y - 1, width, 16);
            nameBox.render(graphics, mouseX, mouseY, 0);
        }
    }

    private static String modeLabelKey(SmartHomeSyncPacket.Row row) {
        return row.category() == HomeAppliance.Category.LIGHTING.ordinal()
                ? "gui.create_stats.smart_home.setting.brightness"
                : "gui.create_stats.smart_home.setting.generic";
    }

    /** The foldable group of machines found but not listed. */
    private int drawUnlisted(GuiGraphics graphics, int left, int y, int width, int mouseX, int mouseY,
                             boolean listHovered, int listTop, int bottom) {
        // Only called when data exists and the unlisted list is not empty.
        var hints = data.unlisted();

        // The header is drawn only near the view, but always takes 19 px.
        if (y + 18 > listTop && y < bottom) {
            graphics.fill(left + 1, y - 1, left + width - 1, y + 18 - 1, 0xFF7B7B7B);
            graphics.fill(left + 1, y + 18 - 1, left + width - 1, y + 18, 0xFF5E5E5E);
            graphics.drawString(font, unlistedOpen ? "v" : ">", left + 6, y + 5, 0xFFE0E0E0, true);
            String head = Component.translatable("gui.create_stats.smart_home.unlisted.group", hints.size()).getString();
            graphics.drawString(font, HomeKit.trim(font, head, width - 24), left + 16, y + 5, 0xFFE0E0E0, true);
            if (listHovered) hits.add(new Hit(left, y - 1, width, 18, Kind.UNLISTED_FOLD, null, 0));
            if (listHovered && mouseX >= left && mouseX < left + width && mouseY >= y - 1 && mouseY < y + 18 - 1) {
                tooltip = List.of(
                        Component.literal(head),
                        Component.translatable("gui.create_stats.smart_home.unlisted.tip").withStyle(ChatFormatting.GRAY),
                        Component.translatable("gui.create_stats.smart_home.link_hint").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        y += 18 + 1;
        // A folded group ends after its header.
        if (!unlistedOpen) return y;

        for (var hint : hints) {
            int rowHeight = 20;
            if (y + rowHeight > listTop && y < bottom) {
                HomeKit.slot(graphics, left + 3, y);
                // The icon comes from the block at the hint position in the client world; air
                // shows an empty slot.
                Item item = minecraft != null && minecraft.level != null
                        ? minecraft.level.getBlockState(hint.pos()).getBlock().asItem()
                        : Items.AIR;
                if (item != Items.AIR) {
                    graphics.renderItem(new ItemStack(item), left + 4, y + 1);
                    // Washed out: the machine is not part of the house yet.
                    graphics.fill(left + 4, y + 1, left + 20, y + 17, 0x998B8B8B);
                }
                graphics.drawString(font, HomeKit.trim(font, hint.name().getString(), width - 34), left + 24, y + 1, 0xFFE0E0E0, true);
                graphics.drawString(font, HomeSegment.bearing(panel.getBlockPos(), hint.pos()), left + 24, y + 10, 0xFF4A4A4A, false);
                if (listHovered && mouseX >= left && mouseX < left + width && mouseY >= y && mouseY < y + rowHeight) {
                    highlight = List.of(hint.pos());
                    tooltip = List.of(
                            hint.name(),
                            Component.translatable("gui.create_stats.smart_home.unlisted.tip").withStyle(ChatFormatting.GRAY),
                            Component.translatable("gui.create_stats.smart_home.link_hint").withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            y += rowHeight + 1;
        }
        return y;
    }

    // --- one row's slot ---

    private void drawSlot(GuiGraphics graphics, int x, int y, SmartHomeSyncPacket.Row row, boolean hovered) {
        HomeKit.slot(graphics, x, y);

        HomeSegment.State state = state(row);
        // ON rows glow behind the item.
        if (state == HomeSegment.State.ON) {
            HomeKit.glow(graphics, x, y);
        }

        ItemStack stack = rowStack(row);
        graphics.renderItem(stack, x + 1, y + 1);
        // Multi-member rows carry their member count as the item decoration.
        if (row.members().size() > 1) {
            graphics.renderItemDecorations(font, stack, x + 1, y + 1, String.valueOf(row.members().size()));
        }

        // Dim switched-off and missing rows.
        if (state == HomeSegment.State.OFF || state == HomeSegment.State.MISSING) {
            // The dimming fill is raised to z 200 so it covers the rendered item.
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 200);
            graphics.fill(x + 1, y + 1, x + 17, y + 17, 0x998B8B8B);
            graphics.pose().popPose();
        }

        // Overlays above the item.
        graphics.pose().pushPose();
        // The overlays below sit at z 250, above both the item and the dimming.
        graphics.pose().translate(0, 0, 250);

        if (row.running() && row.progress() >= 0) {
            // The bar is 13 px at full progress; 0.5 rounds 6.5 up to 7.
            int barWidth = Math.round(13 * row.progress());
            graphics.fill(x + 3, y + 14, x + 16, y + 16, 0xFF000000);
            graphics.fill(x + 3, y + 14, x + 3 + barWidth, y + 15, 0xFF6666FF);
        }

        // Warning corner for starved rows.
        if (state == HomeSegment.State.SHED || state == HomeSegment.State.NO_POWER) {
            // Four shrinking fills make an amber triangle in the top-left corner.
            graphics.fill(x + 1, y + 1, x + 5, y + 2, 0xFFFFAA00);
            graphics.fill(x + 1, y + 2, x + 4, y + 3, 0xFFFFAA00);
            graphics.fill(x + 1, y + 3, x + 3, y + 4, 0xFFFFAA00);
            graphics.fill(x + 1, y + 4, x + 2, y + 5, 0xFFFFAA00);
        }
        // Corner mark for manually linked rows.
        if (row.manual()) {
            // A cyan L in the top-right corner.
            graphics.fill(x + 13, y + 1, x + 17, y + 2, 0xFF55FFFF);
            graphics.fill(x + 16, y + 1, x + 17, y + 5, 0xFF55FFFF);
        }

        if (hovered) {
            graphics.fill(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
        }
        graphics.pose().popPose();
    }

    private ItemStack rowStack(SmartHomeSyncPacket.Row row) {
        // A missing row shows the link card. Otherwise the item of the anchor block in the client
        // world is used, with a redstone lamp as the last fallback.
        if (state(row) == HomeSegment.State.MISSING) {
            return new ItemStack(ModItems.SWITCH_LINK_CARD.get());
        }
        if (minecraft != null && minecraft.level != null) {
            Item item = minecraft.level.getBlockState(row.anchor()).getBlock().asItem();
            if (item != Items.AIR) {
                return new ItemStack(item);
            }
        }
        return new ItemStack(Items.REDSTONE_LAMP);
    }

    /** A stored icon id as an item, falling back to paper when it is unknown. */
    private static ItemStack iconStack(String id) {
        // Ids that do not parse, and ids the item registry resolves to air, show paper.
        var key = ResourceLocation.tryParse(id);
        Item item = key == null ? Items.PAPER : BuiltInRegistries.ITEM.get(key);
        return new ItemStack(item == Items.AIR ? Items.PAPER : item);
    }

    // --- state readouts ---

    private static HomeSegment.State state(SmartHomeSyncPacket.Row row) {
        // The raw state is clamped into the enum: a negative value reads as the first state and a
        // too-large one as the last.
        return HomeSegment.State.values()[Math.max(0, Math.min(HomeSegment.State.values().length - 1, row.state()))];
    }

    private static boolean isOn(SmartHomeSyncPacket.Row row) {
        // Compares the raw value, so an out-of-range state never counts as ON here.
        return row.state() == HomeSegment.State.ON.ordinal();
    }

    /** Whether the row is switched on, whether or not it has power. */
    private static boolean switchedOn(SmartHomeSyncPacket.Row row) {
        // NO_POWER and SHED count as switched on, so a starved lamp is offered for switching off,
        // not on.
        var state = state(row);
        return state != HomeSegment.State.OFF && state != HomeSegment.State.MISSING;
    }

    private Component statusLine(SmartHomeSyncPacket.Row row) {
        var state = state(row);
        // A status text from the server replaces the state label only while the row is ON.
        if (state == HomeSegment.State.ON && row.status() != null) {
            return row.status();
        }
        return state.label();
    }

    /**
     * Dot colours follow the same three bands as the map LEDs.
     */
    private static int statusDot(SmartHomeSyncPacket.Row row) {
        return switch (state(row)) {
            case ON -> 0xFF55FF55;
            case NO_POWER, SHED -> 0xFFFFAA00;
            case OFF, MISSING -> 0xFF777777;
        };
    }

    private static int statusInk(SmartHomeSyncPacket.Row row) {
        return switch (state(row)) {
            case ON -> 0xFF0E3A0E;
            case NO_POWER, SHED -> 0xFF4A2800;
            case OFF, MISSING -> 0xFF262626;
        };
    }

    /**
     * Lines in order: name with member count, coloured status, mode, draw, room and bearing,
     * linked mark, starved hint, click hint, right-click hint.
     */
    private List<Component> rowTooltip(SmartHomeSyncPacket.Row row, boolean fromMap) {
        var lines = new ArrayList<Component>();
        lines.add(row.members().size() > 1
                ? Component.empty().append(row.name()).append(Component.literal("  x" + row.members().size()))
                : row.name());
        lines.add(statusLine(row).copy().withStyle(switch (state(row)) {
            case ON -> ChatFormatting.GREEN;
            case NO_POWER, SHED -> ChatFormatting.GOLD;
            case OFF, MISSING -> ChatFormatting.GRAY;
        }));
        if (row.modes().size() > 1) {
            lines.add(Component.translatable(modeLabelKey(row),
                    row.modes().get(Math.max(0, Math.min(row.modes().size() - 1, row.mode()))))
                    .withStyle(ChatFormatting.GRAY));
        }
        lines.add(Component.translatable("gui.create_stats.smart_home.draws",
                FeRates.perTick(Math.max(0, row.drawFe()))).withStyle(ChatFormatting.GRAY));

        // Rows with a negative room id, or a room no longer in the config, show the bearing alone.
        var room = row.roomId() >= 0 ? room(row.roomId()) : null;
        Component where = Component.translatable("gui.create_stats.smart_home.bearing",
                HomeSegment.bearing(this.panel.getBlockPos(), row.anchor()));
        lines.add((room == null ? where.copy() : Component.literal(room.name() + ", ").append(where))
                .withStyle(ChatFormatting.GRAY));

        if (row.manual()) {
            lines.add(Component.translatable("gui.create_stats.smart_home.linked").withStyle(ChatFormatting.AQUA));
        }
        if (state(row) == HomeSegment.State.NO_POWER || state(row) == HomeSegment.State.SHED) {
            lines.add(Component.translatable("gui.create_stats.smart_home.hint.starved").withStyle(ChatFormatting.GOLD));
        }
        // Missing rows get no click hint, since clicks do not switch them.
        if (state(row) != HomeSegment.State.MISSING) {
            lines.add(Component.translatable(switchedOn(row)
                            ? "gui.create_stats.smart_home.hint.click_off"
                            : "gui.create_stats.smart_home.hint.click_on")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.translatable("gui.create_stats.smart_home.hint.right_click")
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /** The power view strip: today's hourly chart and the standby summary. */
    private int drawPowerStrip(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        // A 50 px well holding the heading, the current total, the chart and the standby line.
        HomeKit.well(graphics, x, y, width, 50);
        graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.today"), x + 4, y + 3, 0xFFFFFFFF, true);

        int total = 0;
        for (var row : flatRows()) total = FeRates.plus(total, Math.max(0, row.drawFe()));
        String now = Component.translatable("gui.create_stats.smart_home.now", FeRates.perTick(total)).getString();
        HomeKit.xpText(graphics, font, now, x + width - 5 - font.width(now), y + 3);

        // One bar per hour, scaled to the tallest; the last bar is the current hour.
        if (data != null) {
            int[] chart = data.dayChart();
            // The peak starts at 1, so an all-zero chart divides safely and draws nothing.
            long peak = 1;
            for (int v : chart) peak = Math.max(peak, v);
            int top = y + 13;
            int bottom = y + 34;
            // Bars share width − 8, at least 2 px each, and are drawn 2 px narrower to leave gaps:
            // width 150 with 24 bars gives 5 px slots with 3 px bars.
            int barWidth = Math.max(2, (width - 8) / Math.max(1, chart.length));
            for (int i = 0; i < chart.length; i++) {
                // Heights scale to the 21 px chart and are at least 1 px for any non-zero hour: 10
                // against a peak of 100 rounds 2.1 to 2.
                int h = (int) Math.max(chart[i] > 0 ? 1 : 0,
                        Math.round((bottom - top) * ((double) chart[i] / peak)));
                int bx = x + 4 + i * barWidth;
                // The last bar is drawn brighter.
                boolean nowLate = i == chart.length - 1;
                if (h > 0) {
                    graphics.fill(bx, bottom - h, bx + barWidth - 2, bottom,
                            nowLate ? 0xFF80FF20 : 0xFF3F7F10);
                    graphics.fill(bx, bottom - h, bx + barWidth - 2, bottom - h + 1, 0xFF80FF20);
                }
                if (mouseX >= bx && mouseX < bx + barWidth && mouseY >= top && mouseY < bottom) {
                    // Hours count back from the last bar and wrap into 0–23 with floorMod. With 24
                    // bars and hourOfDay 3, the first bar reads floorMod(3 − 23 + 6, 24) = 10 and
                    // the last reads 9.
                    int hour = Math.floorMod(data.hourOfDay() - (chart.length - 1 - i) + 6, 24);
                    tooltip = List.of(
                            Component.translatable("gui.create_stats.smart_home.hour", String.format("%02d:00", hour)),
                            Component.translatable("gui.create_stats.smart_home.hour_fe", FeRates.amount(chart[i]))
                                    .withStyle(ChatFormatting.GRAY),
                            Component.translatable("gui.create_stats.smart_home.hour_note")
                                    .withStyle(ChatFormatting.DARK_GRAY));
                }
            }
        }

        // Rows drawing power on standby.
        List<SmartHomeSyncPacket.Row> clocks = new ArrayList<>();
        int clockFe = 0;
        for (var row : flatRows()) {
            // The rows flagged as standby and their summed draw.
            if (row.standby()) {
                clocks.add(row);
                clockFe = FeRates.plus(clockFe, Math.max(0, row.drawFe()));
            }
        }
        if (clocks.isEmpty()) {
            graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.standby.none"),
                    x + 4, y + 38, 0xFFD8D8D8, false);
        } else {
            Component summary = Component.translatable("gui.create_stats.smart_home.standby.line",
                    clocks.size(), FeRates.perTick(clockFe));
            HomeKit.dot(graphics, x + 4, y + 40, 0xFFFFAA00);
            graphics.drawString(font, HomeKit.trim(font, summary.getString(), width - 46), x + 10, y + 38, 0xFFFFFFFF, true);
            // The Off button asks the server to cut standby for the whole house in one packet.
            buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.standby.off"),
                    x + width - 32, y + 36, 28, 12, mouseX, mouseY, true, Kind.STANDBY_OFF, null, 0);
            // Hovering the summary lists each standby row's draw and outlines all their members in
            // the world.
            if (mouseX >= x && mouseX < x + width - 34 && mouseY >= y + 36 && mouseY < y + 48) {
                var lines = new ArrayList<Component>();
                lines.add(summary);
                for (var row : clocks) {
                    lines.add(Component.empty().append(row.name())
                            .append(": " + FeRates.perTick(Math.max(0, row.drawFe())))
                            .withStyle(ChatFormatting.GRAY));
                }
                tooltip = lines;
                List<BlockPos> cells = new ArrayList<>();
                for (var row : clocks) cells.addAll(row.members());
                highlight = cells;
            }
        }
        return y + 50;
    }

    /** The light view strip: time to nightfall, spawnable cells per room, and the fix button. */
    private int drawLightStrip(GuiGraphics graphics, int x, int y, int width, int mouseX, int mouseY) {
        HomeKit.well(graphics, x, y, width, 44);
        // The night line needs the client level's day time.
        if (minecraft != null && minecraft.level != null) {
            long time = minecraft.level.getDayTime();
            Component night = DayClock.isNight(time)
                    ? Component.translatable("gui.create_stats.smart_home.light.night_now")
                    : Component.translatable("gui.create_stats.smart_home.light.night_in",
                            ApplianceStatus.clock(DayClock.untilNight(time)));
            graphics.drawString(font, HomeKit.trim(font, night.getString(), width - 8), x + 4, y + 31,
                    DayClock.isNight(time) ? 0xFFFF7A7A : 0xFFFFD84A, true);
        }
        // Count spawnable cells in the plan, per room and outside any room.
        Map<Integer, Integer> byRoom = new HashMap<>();
        int uncovered = 0;
        int total = 0;
        // Counts over the whole sampled plan, like drawSpawnMarks, and splits the total per room
        // on this storey.
        for (int cz = flat.firstZ(); cz < flat.firstZ() + flat.rows(); cz++) {
            for (int cx = flat.firstX(); cx < flat.firstX() + flat.cols(); cx++) {
                if (!flat.spawnable(cx, cz)) continue;
                total++;
                var room = roomAt(cx, cz);
                if (room == null) uncovered++;
                else byRoom.merge(room.id(), 1, Integer::sum);
            }
        }

        // With no spawnable cells the strip shows the all-clear message and returns before any fix
        // button is drawn.
        if (total == 0) {
            graphics.drawString(font,
                    Component.translatable("gui.create_stats.smart_home.light.none"),
                    x + 4, y + 3, 0xFF80FF80, true);
            graphics.drawString(font,
                    HomeKit.trim(font, Component.translatable("gui.create_stats.smart_home.light.note_short").getString(), width - 8),
                    x + 4, y + 15, 0xFFD8D8D8, false);
            return y + 44;
        }

        HomeKit.spawnCross(graphics, x + 4, y + 4);
        graphics.drawString(font,
                HomeKit.trim(font, Component.translatable("gui.create_stats.smart_home.light.count", total).getString(), width - 16),
                x + 12, y + 3, 0xFFFFFFFF, true);

        // Rooms by spawnable count, and those with lamps switched off for the fix button.
        var dark = new ArrayList<int[]>();
        for (var entry : byRoom.entrySet()) dark.add(new int[] { entry.getKey(), entry.getValue() });
        // Rooms with the most spawnable cells come first, ties by id.
        dark.sort(Comparator.<int[]>comparingInt(e -> -e[1]).thenComparingInt(e -> e[0]));
        var parts = new StringBuilder();
        var darkRooms = new ArrayList<Integer>();
        for (var e : dark) {
            var room = room(e[0]);
            if (room == null) continue;
            if (parts.length() > 0) parts.append("  ");
            parts.append(room.name()).append(": ").append(e[1]);
            // A room joins the fix list when any of its lamps is switched off.
            if (lampsOff(room.id()) > 0) darkRooms.add(room.id());
        }
        // "Elsewhere" is named only once rooms exist.
        boolean docked = config != null && !config.rooms().isEmpty();
        // Cells outside any room are named elsewhere only when rooms exist. If any lamp without a
        // room (id −1) is off, −2 is added, the same id the elsewhere group switch sends.
        if (uncovered > 0) {
            if (docked) {
                if (parts.length() > 0) parts.append("  ");
                parts.append(Component.translatable("gui.create_stats.smart_home.elsewhere").getString())
                        .append(": ").append(uncovered);
            }
            // Only lamps whose room id is −1 are checked here.
            if (lampsOff(-1) > 0) darkRooms.add(-2);
        }
        String breakdown = parts.length() > 0
                ? parts.toString()
                : Component.translatable("gui.create_stats.smart_home.light.note_short").getString();

        var fix = Component.translatable("gui.create_stats.smart_home.light.fix");
        int fixW = font.width(fix) + 10;
        graphics.drawString(font, HomeKit.trim(font, breakdown, width - fixW - 12),
                x + 4, y + 17, 0xFFE0E0E0, false);
        // The fix button is enabled only with at least one room to light, and its hit carries the
        // room list.
        buttonHit(graphics, fix, x + width - fixW - 4, y + 15, fixW, 14,
                mouseX, mouseY, !darkRooms.isEmpty(), Kind.LIGHT_FIX, darkRooms, 0);
        if (mouseX >= x + width - fixW - 4 && mouseX < x + width - 4
                && mouseY >= y + 15 && mouseY < y + 29) {
            tooltip = List.of(
                    fix,
                    Component.translatable(darkRooms.isEmpty()
                            ? "gui.create_stats.smart_home.light.fix.none"
                            : docked
                                    ? "gui.create_stats.smart_home.light.fix.hint"
                                    : "gui.create_stats.smart_home.light.fix.hint_all")
                            .withStyle(ChatFormatting.GRAY));
        }
        return y + 44;
    }

    /** The room on the storey in view that contains a cell. */
    private @Nullable SmartHomeSyncPacket.Room roomAt(int cx, int cz) {
        // The first room on the storey in view, in config order, whose cell set holds the cell.
        if (config == null) return null;
        long cell = RoomFill.pack(cx, cz);
        for (var room : config.rooms()) {
            if (!onStorey(room.floorY())) continue;
            if (cellSet(room).contains(cell)) return room;
        }
        return null;
    }

    /** How many of a room's lamps are switched off. */
    private int lampsOff(int roomId) {
        // Counts members, not rows, so a three-lamp strip counts 3; only OFF lamps count, not
        // starved ones.
        int off = 0;
        for (var row : flatRows()) {
            if (row.roomId() != roomId) continue;
            if (row.category() != HomeAppliance.Category.LIGHTING.ordinal()) continue;
            if (state(row) != HomeSegment.State.OFF) continue;
            off += row.members().size();
        }
        return off;
    }

    // --- scenes ---

    private void drawScenes(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        boolean any = false;
        // Any saved scene changes the title hint.
        for (int i = 0; i < 9; i++) any |= scene(i) != null;

        graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.scenes"),
                l.scenesX, l.scenesY - 10, 0xFF404040, false);
        Component title = Component.translatable(any
                ? "gui.create_stats.smart_home.scenes.keys"
                : "gui.create_stats.smart_home.scenes.empty");
        // The title is right-aligned to the 182 px hotbar sprite.
        graphics.drawString(font, title, l.scenesX + 182 - font.width(title), l.scenesY - 10, 0xFF555555, false);

        graphics.blitSprite(HomeKit.HOTBAR, l.scenesX, l.scenesY, 182, 22);

        // The current state of every row, to diff each scene against.
        Map<Long, SceneDiff.State> now = new LinkedHashMap<>();
        Map<Long, SmartHomeSyncPacket.Row> byAnchor = new HashMap<>();
        // Current state per anchor to diff each scene against, and the rows by anchor for the
        // tooltip counts.
        for (var row : flatRows()) {
            now.put(row.anchor().asLong(), stateOf(row));
            byAnchor.put(row.anchor().asLong(), row);
        }

        for (int slot = 0; slot < 9; slot++) {
            // Slots sit on a 20 px pitch starting 3 px in, over the hotbar sprite.
            int sx = l.scenesX + 3 + slot * 20;
            int sy = l.scenesY + 3;
            var scene = scene(slot);
            // The anchors whose state differs from the saved one, as SceneDiff reports them; empty
            // slots have none.
            var changed = scene == null ? Set.<Long>of() : SceneDiff.changes(now, scene.states());

            // A scene the house already matches is lit in its slot.
            if (scene != null && !scene.states().isEmpty() && changed.isEmpty()) {
                // A scene the house already matches gets an orange fill. It must hold at least one
                // state, so an empty scene never lights up.
                graphics.fill(sx, sy, sx + 16, sy + 16, 0xFFE6994A);
                graphics.fill(sx + 1, sy + 1, sx + 15, sy + 15, 0xFFF2BD74);
                graphics.fill(sx + 3, sy + 3, sx + 13, sy + 13, 0xFFF6DAB4);
            }

            if (scene != null) {
                graphics.renderItem(iconStack(scene.icon()), sx, sy);
                // A badge on the icon marks a scene bound to a rule.
                var badge = badgeOf(slot);
                if (badge != null) {
                    graphics.pose().pushPose();
                    graphics.pose().translate(0, 0, 250);
                    HomeKit.badge(graphics, badge, sx + 12, sy - 1);
                    graphics.pose().popPose();
                }
            }
            // Every slot registers a 20 by 20 SCENE hit with its index, empty or not.
            hits.add(new Hit(sx - 2, sy - 2, 20, 20, Kind.SCENE, null, slot));

            if (mouseX >= sx - 2 && mouseX < sx + 18 && mouseY >= sy - 2 && mouseY < sy + 18) {
                graphics.pose().pushPose();
                graphics.pose().translate(0, 0, 260);
                graphics.fill(sx, sy, sx + 16, sy + 16, 0x80FFFFFF);
                graphics.pose().popPose();
                if (scene == null) {
                    tooltip = List.of(
                            Component.translatable("gui.create_stats.smart_home.scene.empty"),
                            Component.translatable("gui.create_stats.smart_home.scene.save_hint")
                                    .withStyle(ChatFormatting.GRAY));
                } else {
                    // Handed to drawMap, which draws after this and outlines the rows recall would
                    // change.
                    previewScene = slot;
                    var lines = new ArrayList<Component>();
                    lines.add(Component.literal(scene.name()));
                    int lights = 0;
                    int others = 0;
                    // Only saved anchors that still have a row are counted as lights or others.
                    for (var anchor : scene.states().keySet()) {
                        var row = byAnchor.get(anchor);
                        if (row == null) continue;
                        if (row.category() == HomeAppliance.Category.LIGHTING.ordinal()) lights++;
                        else others++;
                    }
                    lines.add(Component.translatable("gui.create_stats.smart_home.scene.holds",
                            lights, others).withStyle(ChatFormatting.GRAY));
                    // The change count covers every anchor SceneDiff reports; the next lines count
                    // those whose rows sit on other storeys.
                    int here = changed.size();
                    int elsewhere = 0;
                    for (var anchor : changed) {
                        var row = byAnchor.get(anchor);
                        if (row != null && !onStorey(row.floorY())) elsewhere++;
                    }
                    lines.add(here > 0
                            ? Component.translatable("gui.create_stats.smart_home.scene.changes", here)
                                    .withStyle(ChatFormatting.YELLOW)
                            : Component.translatable("gui.create_stats.smart_home.scene.same")
                                    .withStyle(ChatFormatting.GRAY));
                    if (elsewhere > 0) {
                        lines.add(Component.translatable("gui.create_stats.smart_home.scene.changes.other",
                                elsewhere).withStyle(ChatFormatting.GRAY));
                    }
                    var what = badgeOf(slot);
                    if (what != null) {
                        lines.add(Component.translatable("gui.create_stats.smart_home.rule.runs." + badgeKey(what))
                                .withStyle(ChatFormatting.AQUA));
                    }
                    lines.add(Component.translatable("gui.create_stats.smart_home.scene.recall",
                            slot + 1).withStyle(ChatFormatting.DARK_GRAY));
                    lines.add(Component.translatable("gui.create_stats.smart_home.scene.edit")
                            .withStyle(ChatFormatting.DARK_GRAY));
                    tooltip = lines;
                }
            }
        }
    }

    /** Outline the rows that recalling the hovered scene would change. */
    private void drawScenePreview(GuiGraphics graphics, HomeLayout l) {
        // Rebuilds the same maps as drawScenes and outlines in yellow the changed rows on this
        // storey.
        var scene = scene(previewScene);
        if (scene == null) return;
        Map<Long, SceneDiff.State> now = new LinkedHashMap<>();
        Map<Long, SmartHomeSyncPacket.Row> byAnchor = new HashMap<>();
        for (var row : flatRows()) {
            now.put(row.anchor().asLong(), stateOf(row));
            byAnchor.put(row.anchor().asLong(), row);
        }
        for (long anchor : SceneDiff.changes(now, scene.states())) {
            var row = byAnchor.get(anchor);
            if (row != null && onStorey(row.floorY())) {
                outlineGroup(graphics, row.members(), 0xFFFFFF55);
            }
        }
    }

    /**
     * Anything but OFF counts as on, MISSING and starved states included. The mode is −1 for rows
     * without modes, and the dye colour is kept as is.
     */
    private static SceneDiff.State stateOf(SmartHomeSyncPacket.Row row) {
        return new SceneDiff.State(row.state() != HomeSegment.State.OFF.ordinal(),
                row.modes().isEmpty() ? -1 : row.mode(), row.colour());
    }

    /** The rule a scene slot is bound to, if any. */
    private @Nullable HomeKit.Badge badgeOf(int index) {
        // Checks bedtime, then away, then home, so a slot bound to several rules shows the first
        // one only.
        if (config == null) return null;
        if (config.bedtime() == index) return HomeKit.Badge.BEDTIME;
        if (config.away() == index) return HomeKit.Badge.AWAY;
        if (config.home() == index) return HomeKit.Badge.HOME;
        return null;
    }

    private static String badgeKey(HomeKit.Badge role) {
        return switch (role) {
            case BEDTIME -> "bedtime";
            case AWAY -> "away";
            case HOME -> "home";
        };
    }

    // --- scene editor ---

    private void drawSceneEditor(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        var scene = scene(editingScene);
        // A scene deleted while its editor was open closes the editor.
        if (scene == null) {
            editingScene = -1;
            return;
        }

        // The editor is 196 by 192 px, aligned 7 px left of the scene bar.
        int ex = l.scenesX - 7;
        int ew = 196;
        int eh = 192;
        // Above the scene strip, but never off the top of the panel.
        int ey = Math.max(l.y + 2, l.scenesY - eh - 4);

        // Everything in the editor is lifted to z 300 over the panel.
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 300);
        HomeKit.frame(graphics, ex, ey, ew, eh);
        // The frame's EDITOR hit comes before the controls' hits, so controls win and clicks on
        // the empty frame still count as inside the editor.
        hits.add(new Hit(ex, ey, ew, eh, Kind.EDITOR, null, 0));

        graphics.drawString(font,
                Component.translatable("gui.create_stats.smart_home.scene.title", editingScene + 1),
                ex + 7, ey + 6, 0xFF404040, false);

        // Icon slot and name side by side.
        HomeKit.slot(graphics, ex + 7, ey + 18);
        graphics.renderItem(iconStack(scene.icon()), ex + 8, ey + 19);
        hits.add(new Hit(ex + 7, ey + 18, 18, 18, Kind.SCENE_ICON, null, editingScene));
        if (mouseX >= ex + 7 && mouseX < ex + 25 && mouseY >= ey + 18 && mouseY < ey + 36) {
            HomeKit.slotHighlight(graphics, ex + 7, ey + 18);
            tooltip = List.of(
                    Component.translatable("gui.create_stats.smart_home.scene.icon"),
                    Component.translatable("gui.create_stats.smart_home.rooms.icon.hint")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }

        // While this scene is being renamed the box takes the name's place; render draws it at z
        // 400.
        if (renameKind == 2 && renameId == editingScene) {
            placeBox(ex + 29, ey + 19, ew - 36, 16);
        } else {
            buttonHit(graphics, Component.literal(scene.name()), ex + 29, ey + 19, ew - 36, 16,
                    mouseX, mouseY, true, Kind.SCENE_NAME, null, editingScene);
        }

        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.scene.save_lights"),
                ex + 7, ey + 40, ew - 14, 16, mouseX, mouseY, true, Kind.SCENE_SAVE_LIGHTS, null, editingScene);
        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.scene.save_all"),
                ex + 7, ey + 59, ew - 14, 16, mouseX, mouseY, true, Kind.SCENE_SAVE_ALL, null, editingScene);
        if (mouseX >= ex + 7 && mouseX < ex + ew - 7 && mouseY >= ey + 59 && mouseY < ey + 75) {
            tooltip = List.of(Component.translatable("gui.create_stats.smart_home.scene.save_all.hint")
                    .withStyle(ChatFormatting.GRAY));
        }

        // Saving one room needs a selected room that still exists, otherwise the button is
        // disabled.
        SmartHomeSyncPacket.Room editingRoom = selectedRoom >= 0 ? room(selectedRoom) : null;
        buttonHit(graphics, editingRoom == null
                        ? Component.translatable("gui.create_stats.smart_home.scene.save_room_none")
                        : Component.translatable("gui.create_stats.smart_home.scene.save_room", editingRoom.name()),
                ex + 7, ey + 78, ew - 14, 16, mouseX, mouseY, editingRoom != null, Kind.SCENE_SAVE_ROOM, null, editingScene);

        // One checkbox per rule: checked when the rule runs this scene.
        graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.rule.title"),
                ex + 7, ey + 100, 0xFF404040, false);
        var roles = HouseModel.Rule.values();
        // values[i] is read alongside roles[i] in the loop below.
        int[] values = ruleValues();
        for (int i = 0; i < roles.length; i++) {
            int ry = ey + 110 + i * 18;
            String id = roles[i].name().toLowerCase(Locale.ROOT);
            Component role = Component.translatable("gui.create_stats.smart_home.rule.check." + id);
            // Checked when the rule's scene index equals the scene being edited.
            boolean checked = values[i] == editingScene;
            boolean hover = mouseX >= ex + 7 && mouseX < ex + 28 + font.width(role)
                    && mouseY >= ry && mouseY < ry + 17;
            HomeKit.checkbox(graphics, font, role, ex + 7, ry, checked, hover, 0xFF404040);
            // The hit carries the rule and whether it is checked now, which decides between
            // binding and clearing.
            hits.add(new Hit(ex + 7, ry, 21 + font.width(role), 17, Kind.SCENE_RULE, roles[i], checked ? 1 : 0));
            if (hover) {
                var lines = new ArrayList<Component>();
                lines.add(role);
                lines.add(Component.translatable("gui.create_stats.smart_home.rule." + id + ".hint")
                        .withStyle(ChatFormatting.GRAY));
                if (values[i] >= 0 && values[i] != editingScene) {
                    // Checking moves the rule away from the scene it runs now.
                    lines.add(Component.translatable("gui.create_stats.smart_home.rule.moves",
                            ruleName(values[i], roles[i])).withStyle(ChatFormatting.YELLOW));
                }
                lines.add(Component.translatable("gui.create_stats.smart_home.rule.powered")
                        .withStyle(ChatFormatting.DARK_GRAY));
                tooltip = lines;
            }
        }

        // Delete needs a second click on the same scene within the arm window.
        boolean armed = deleteArmedScene == editingScene && minecraft != null && minecraft.level != null
                && minecraft.level.getGameTime() - deleteArmedAt < DELETE_ARM_TICKS;
        // After 80 ticks the arm lapses, and the label goes back to plain delete.
        if (!armed) deleteArmedScene = -1;
        buttonHit(graphics, Component.translatable(armed
                        ? "gui.create_stats.smart_home.scene.delete.sure"
                        : "gui.create_stats.smart_home.scene.delete"),
                ex + 7, ey + eh - 23, 89, 16, mouseX, mouseY, true, Kind.SCENE_DELETE, null, editingScene);
        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.done"),
                ex + 10 + 89, ey + eh - 23, 90, 16, mouseX, mouseY, true, Kind.SCENE_DONE, null, editingScene);
        graphics.pose().popPose();
    }

    private int[] ruleValues() {
        // Three entries read by rule index, all −1 before a config arrives.
        return config == null
                ? new int[] { -1, -1, -1 }
                : new int[] { config.bedtime(), config.away(), config.home() };
    }

    /** The scene currently armed for delete, and when. */
    private int deleteArmedScene = -1;
    /**
     * Game time when delete was armed.
     */
    private long deleteArmedAt;
    /**
     * Window for the confirming click: 80 ticks.
     */
    private static final int DELETE_ARM_TICKS = 80;

    /** The flattened rows, cached per sync packet. */
    private @Nullable List<SmartHomeSyncPacket.Row> flatCache;
    /**
     * The packet the flattened list was built from, compared by identity.
     */
    private @Nullable SmartHomeSyncPacket flatSource;

    /** What a rule value means: a scene's name, all lights (9), or off. */
    private Component ruleName(int scene, HouseModel.Rule role) {
        // 9 means all lights: home reads as lights on, the other rules as lights off. Any index
        // without a scene, −1 included, reads as off.
        if (scene == 9) {
            return Component.translatable(role == HouseModel.Rule.HOME
                    ? "gui.create_stats.smart_home.rule.lights_on"
                    : "gui.create_stats.smart_home.rule.lights_off");
        }
        var target = scene(scene);
        return target == null
                ? Component.translatable("gui.create_stats.smart_home.rule.off")
                : Component.literal(target.name());
    }

    /** The values a rule cycles through: off, all lights, then every saved scene. */
    private List<Integer> ruleChoices() {
        // Saved scenes 0 and 4 give the cycle −1, 9, 0, 4.
        var choices = new ArrayList<Integer>();
        choices.add(-1);
        choices.add(9);
        for (int i = 0; i < 9; i++) if (scene(i) != null) choices.add(i);
        return choices;
    }

    private void drawSettings(GuiGraphics graphics, HomeLayout l, int mouseX, int mouseY) {
        int ex = l.x + 4;
        int ew = 232;
        int eh = 174;
        // 16 px below the panel top, lifted so the 174 px frame fits on screen: with a screen 240
        // tall it sits at most at 64.
        int ey = Math.min(l.y + 16, height - eh - 2);

        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 300);
        HomeKit.frame(graphics, ex, ey, ew, eh);
        hits.add(new Hit(ex, ey, ew, eh, Kind.EDITOR, null, 0));

        graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.settings.title"),
                ex + 7, ey + 6, 0xFF404040, false);

        // While the house name is being renamed, the box replaces the name button.
        if (renameKind == 3) {
            placeBox(ex + 7, ey + 18, ew - 14, 16);
        } else {
            buttonHit(graphics, panel.houseName(), ex + 7, ey + 18, ew - 14, 16,
                    mouseX, mouseY, true, Kind.SET_NAME, null, 0);
            if (mouseX >= ex + 7 && mouseX < ex + ew - 7 && mouseY >= ey + 18 && mouseY < ey + 34) {
                tooltip = List.of(Component.translatable("gui.create_stats.smart_home.settings.name.hint")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        graphics.drawString(font, Component.translatable("gui.create_stats.smart_home.rules"),
                ex + 7, ey + 40, 0xFF404040, false);
        var roles = HouseModel.Rule.values();
        int[] values = ruleValues();
        for (int i = 0; i < roles.length; i++) {
            int ry = ey + 50 + i * 18;
            String id = roles[i].name().toLowerCase(Locale.ROOT);
            Component line = Component.translatable("gui.create_stats.smart_home.rule.cycle." + id,
                    ruleName(values[i], roles[i]));
            // The hit carries the rule and its current value, the starting point for the cycle.
            buttonHit(graphics, line, ex + 7, ry, ew - 14, 16, mouseX, mouseY, true, Kind.SET_RULE, roles[i], values[i]);
            if (mouseX >= ex + 7 && mouseX < ex + ew - 7 && mouseY >= ry && mouseY < ry + 16) {
                tooltip = List.of(
                        line,
                        Component.translatable("gui.create_stats.smart_home.rule." + id + ".hint")
                                .withStyle(ChatFormatting.GRAY),
                        Component.translatable("gui.create_stats.smart_home.rule.cycle_hint")
                                .withStyle(ChatFormatting.DARK_GRAY),
                        Component.translatable("gui.create_stats.smart_home.rule.powered")
                                .withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        Component face = Component.translatable(panel.isHiFiFace()
                ? "gui.create_stats.smart_home.face_hifi"
                : "gui.create_stats.smart_home.face_classic");
        // The value is the current face, and onHit applies the opposite.
        buttonHit(graphics, face, ex + 7, ey + 108, ew - 14, 16, mouseX, mouseY, true, Kind.SET_FACE, null, panel.isHiFiFace() ? 1 : 0);
        if (mouseX >= ex + 7 && mouseX < ex + ew - 7 && mouseY >= ey + 108 && mouseY < ey + 124) {
            tooltip = List.of(face, Component.translatable("gui.create_stats.smart_home.face.tip")
                    .withStyle(ChatFormatting.GRAY));
        }

        Component toasts = Component.translatable("gui.create_stats.smart_home.toasts");
        // The box shows checked until a config says otherwise.
        boolean on = config == null || config.toasts();
        boolean hover = mouseX >= ex + 7 && mouseX < ex + 28 + font.width(toasts)
                && mouseY >= ey + 128 && mouseY < ey + 145;
        HomeKit.checkbox(graphics, font, toasts, ex + 7, ey + 128, on, hover, 0xFF404040);
        hits.add(new Hit(ex + 7, ey + 128, 21 + font.width(toasts), 17, Kind.SET_TOASTS, null, on ? 1 : 0));
        if (hover) {
            tooltip = List.of(toasts,
                    Component.translatable("gui.create_stats.smart_home.toasts.hint")
                            .withStyle(ChatFormatting.GRAY));
        }

        buttonHit(graphics, Component.translatable("gui.create_stats.smart_home.done"),
                ex + ew - 7 - 60, ey + eh - 23, 60, 16, mouseX, mouseY, true, Kind.SET_DONE, null, 0);
        graphics.pose().popPose();
    }

    /** Draw a button and register its hit region when it is enabled. */
    private void buttonHit(GuiGraphics graphics, Component label, int x, int y, int w, int h,
                           int mouseX, int mouseY, boolean enabled, Kind kind, @Nullable Object arg, int value) {
        // A disabled button is drawn greyed and registers no hit, so clicks on it fall to whatever
        // lies beneath.
        boolean hovered = enabled && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        HomeKit.button(graphics, font, label, x, y, w, h, hovered, enabled);
        if (enabled) hits.add(new Hit(x, y, w, h, kind, arg, value));
    }

    /** Position the shared name box over a widget. */
    private void placeBox(int x, int y, int w, int h) {
        // Shows the box for this frame only; render hides it again at the start of the next.
        nameBox.setPosition(x, y);
        // Never narrower than 16 px.
        nameBox.setWidth(Math.max(16, w));
        nameBox.setHeight(h);
        nameBox.visible = true;
    }

    // --- helpers ---

    /** The top-level rows only. */
    private List<SmartHomeSyncPacket.Row> topRows() {
        // Top-level rows only; plugged children are reached through flatRows.
        return data == null ? List.of() : data.rows();
    }

    /** Every row including plugged children, for tallies and actions. */
    private List<SmartHomeSyncPacket.Row> flatRows() {
        // Rebuilt only when the data object changes, compared by identity.
        if (flatCache == null || flatSource != data) {
            flatCache = flatten(topRows());
            flatSource = data;
        }
        return flatCache;
    }

    private static List<SmartHomeSyncPacket.Row> flatten(List<SmartHomeSyncPacket.Row> rows) {
        // Each top row is followed by its direct plugged children, one level deep: A, A's plugs,
        // B, B's plugs.
        List<SmartHomeSyncPacket.Row> out = new ArrayList<>(rows.size());
        for (var row : rows) {
            out.add(row);
            out.addAll(row.plugged());
        }
        return out;
    }

    /**
     * Linear search over the config rooms; null without a config.
     */
    private @Nullable SmartHomeSyncPacket.Room room(int id) {
        if (config == null) return null;
        for (var room : config.rooms()) if (room.id() == id) return room;
        return null;
    }

    private @Nullable SmartHomeSyncPacket.Scene scene(int index) {
        // Out-of-range indexes and a missing config both give null.
        return config == null || index < 0 || index >= config.scenes().size()
                ? null
                : config.scenes().get(index);
    }

    private @Nullable SmartHomeSyncPacket.Row rowAt(BlockPos anchor) {
        // Searches the flattened rows, so plugged children are found too.
        for (var row : flatRows()) if (row.anchor().equals(anchor)) return row;
        return null;
    }

    private void send(SmartHomeActionPacket packet) {
        PacketDistributor.sendToServer(packet, new CustomPacketPayload[0]);
    }

    private void click() {
        if (minecraft != null) {
            // UI click sound at pitch 1.0 and volume 0.4.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.4f));
        }
    }

    // --- input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside the name box commits the rename.
        if (renameKind >= 0 && !nameBox.isMouseOver(mouseX, mouseY)) {
            // Committing before the hit test means clicking a different rename target sends the
            // first rename before the next one opens.
            commitRename();
        }
        // Clicks inside the box go to the widget so the cursor can be placed.
        if (nameBox.visible && nameBox.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        var pos = panel.getBlockPos();
        // Captured before any handler runs, since handlers may open or close the overlays.
        boolean editorOpen = editingScene >= 0 || settingsOpen;

        // Topmost hit first. With an overlay open, a click on anything else closes it.
        for (int i = hits.size() - 1; i >= 0; i--) {
            var hit = hits.get(i);
            if (!hit.contains(mouseX, mouseY)) continue;

            // With an overlay open, the first hit under the cursor that is not an editor control
            // closes the overlay and consumes the click. The overlay's hits are searched first, so
            // clicks inside its frame never reach the panel below.
            if (editorOpen && !isEditorKind(hit.kind())) {
                editingScene = -1;
                settingsOpen = false;
                return true;
            }

            // When onHit returns false, as for LIST or a stale MARK, the search continues with the
            // hit beneath.
            if (onHit(hit, button, mouseX, mouseY, pos)) {
                return true;
            }
        }

        // A click on no hit at all also closes the overlay.
        if (editorOpen) {
            editingScene = -1;
            settingsOpen = false;
            return true;
        }

        // A left press on the plan with no hit is held for mouseReleased.
        if (layout.onPlan(mouseX, mouseY) && button == 0) {
            // Press anchors; the release decides between a drag and a pick.
            pressedOnPlan = true;
            dragging = false;
            dragStartX = mouseX;
            dragStartY = mouseY;
            dragPanX = panX;
            dragPanZ = panZ;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean isEditorKind(Kind kind) {
        // Scene controls count only while the scene editor is open, and settings controls only
        // while the settings are open.
        return switch (kind) {
            case EDITOR -> true;
            case SCENE_ICON, SCENE_NAME, SCENE_SAVE_ALL, SCENE_SAVE_ROOM, SCENE_SAVE_LIGHTS, SCENE_DELETE,
                    SCENE_DONE, SCENE_RULE -> editingScene >= 0;
            case SET_NAME, SET_FACE, SET_TOASTS, SET_RULE, SET_DONE -> settingsOpen;
            default -> false;
        };
    }

    private boolean onHit(Hit hit, int button, double mouseX, double mouseY, BlockPos pos) {
        switch (hit.kind()) {
            case VIEW -> {
                // Switching views clears the wire trace, resamples the plan, and polls at once so
                // the server learns whether the power view is open.
                view = (View) hit.arg();
                wireFocus = null;
                flat.invalidate();
                click();
                poll();
                return true;
            }
            case FLOOR_PREV -> {
                // Clamped at 0, so it also lifts an unset −1 to the first storey.
                storey = Math.max(0, storey - 1);
                flat.invalidate();
                click();
                return true;
            }
            case FLOOR_NEXT -> {
                // Clamped to the top storey, or 0 without data.
                storey = Math.min(data == null ? 0 : data.storeys().size() - 1, storey + 1);
                flat.invalidate();
                click();
                return true;
            }
            case FIT -> {
                zoom = 0;
                panX = panZ = 0;
                flat.invalidate();
                click();
                return true;
            }
            case MARK -> {
                // An anchor with no row any more returns false, so the click falls through.
                var row = rowAt((BlockPos) hit.arg());
                if (row == null) return false;
                if (button == 1) {
                    // Right-click opens the row in the list.
                    openRow = row.anchor();
                    scrollToRow = row.anchor();
                } else {
                    if (state(row) != HomeSegment.State.MISSING) {
                        // Left-click sends the row's switched-on flag, like ROW_TOGGLE; missing
                        // rows are not switched.
                        send(SmartHomeActionPacket.gate(pos, (BlockPos) hit.arg(), switchedOn(row)));
                        lightChanged();
                    }
                }
                click();
                return true;
            }
            case TITLE -> {
                settingsOpen = true;
                editingScene = -1;
                click();
                return true;
            }
            case ALL_ON, ALL_OFF -> {
                // Room −1 addresses the whole house, and the flag is true for off.
                send(SmartHomeActionPacket.roomLights(pos, -1, hit.kind() == Kind.ALL_OFF));
                lightChanged();
                click();
                return true;
            }
            case STANDBY_OFF -> {
                send(SmartHomeActionPacket.standbyOff(pos));
                click();
                return true;
            }
            case LIGHT_FIX -> {
                // One lights-on request per dark room.
                @SuppressWarnings("unchecked") var rooms = (List<Integer>) hit.arg();
                // One lights-on request per dark room id, including −2 for the lamps without a
                // room.
                for (int room : rooms) {
                    send(SmartHomeActionPacket.roomLights(pos, room, false));
                }
                lightChanged();
                click();
                return true;
            }
            case GROUP_SWITCH -> {
                var group = (HomeGroups.Group) hit.arg();
                boolean on = hit.value() != 0;
                switch (group.kind()) {
                    case ROOM -> send(SmartHomeActionPacket.roomLights(pos, group.id(), on));
                    case KIND -> send(SmartHomeActionPacket.kindAll(pos, group.id(), on));
                    // −2 addresses the lamps outside any room, the same id the light strip uses.
                    case ELSEWHERE -> send(SmartHomeActionPacket.roomLights(pos, -2, on));
                    default -> {}
                }
                lightChanged();
                click();
                return true;
            }
            case GROUP_PICK -> {
                int picked = (Integer) hit.arg();
                // Clicking the selected room's header again clears the selection.
                selectedRoom = selectedRoom == picked ? -1 : picked;
                click();
                return true;
            }
            case UNLISTED_FOLD -> {
                unlistedOpen = !unlistedOpen;
                click();
                return true;
            }
            case ROW_TOGGLE -> {
                // Right-click on the slot opens or closes the row instead of switching it.
                if (button == 1) {
                    var open = (BlockPos) hit.arg();
                    // Right-click toggles the row open; scrollToRow follows, so closing sets no
                    // scroll target.
                    openRow = open.equals(openRow) ? null : open;
                    scrollToRow = openRow;
                } else {
                    var row = rowAt((BlockPos) hit.arg());
                    if (row != null && state(row) != HomeSegment.State.MISSING) {
                        send(SmartHomeActionPacket.gate(pos, (BlockPos) hit.arg(), hit.value() != 0));
                        lightChanged();
                    }
                }
                click();
                return true;
            }
            case ROW_OPEN -> {
                // A row in the NOW group opens its copy in the row's own group.
                var target = (BlockPos) hit.arg();
                // A NOW copy always opens the row, without toggling, and scrolls to its copy in
                // its own group, where the controls are.
                if (hit.value() != 0) {
                    openRow = target;
                    scrollToRow = target;
                } else {
                    openRow = target.equals(openRow) ? null : target;
                }
                return true;
            }
            case ROW_RENAME -> {
                var row = rowAt((BlockPos) hit.arg());
                if (row != null) beginRename(0, row.anchor(), 0, row.name().getString());
                click();
                return true;
            }
            case MODE -> {
                // Press grabs the slider; dragging keeps setting it.
                sliderHeld = hit;
                // The slider is applied at the press as well as during the drag.
                applySlider(hit, mouseX);
                return true;
            }
            case COLOUR -> {
                send(SmartHomeActionPacket.colour(pos, (BlockPos) hit.arg(), hit.value()));
                click();
                return true;
            }
            case UNLINK -> {
                send(SmartHomeActionPacket.unlink(pos, (BlockPos) hit.arg()));
                // Closes the row whose link is removed.
                openRow = null;
                click();
                return true;
            }
            case ROOM_ICON -> {
                // Sends whether it was the right button.
                send(SmartHomeActionPacket.roomIcon(pos, (Integer) hit.arg(), button == 1));
                click();
                return true;
            }
            case ROOM_RENAME -> {
                var room = room((Integer) hit.arg());
                if (room != null) beginRename(1, null, room.id(), room.name());
                click();
                return true;
            }
            case ROOM_FOLLOW -> {
                // Sends the opposite of the current follow state.
                send(SmartHomeActionPacket.roomFollow(pos, (Integer) hit.arg(), hit.value() == 0));
                click();
                return true;
            }
            case SCENE -> {
                // Empty slot: left-click saves the lights. Saved slot: left recalls, right edits.
                int slot = hit.value();
                // On an empty slot, left-click saves the lights into it with the same arguments as
                // the lights button; right-click does nothing but play the click.
                if (scene(slot) == null) {
                    if (button == 0) {
                        send(SmartHomeActionPacket.sceneSave(pos, slot, -1, true));
                    }
                } else if (button == 1) {
                    editingScene = slot;
                    settingsOpen = false;
                } else {
                    // Left-click on a saved slot recalls it.
                    send(SmartHomeActionPacket.sceneRecall(pos, slot));
                }
                click();
                return true;
            }
            case SCENE_NAME -> {
                var scene = scene(hit.value());
                if (scene != null) beginRename(2, null, hit.value(), scene.name());
                click();
                return true;
            }
            case SCENE_ICON -> {
                // Sends whether it was the right button, as for room icons.
                send(SmartHomeActionPacket.sceneIcon(pos, hit.value(), button == 1));
                click();
                return true;
            }
            case SCENE_SAVE_ALL -> {
                send(SmartHomeActionPacket.sceneSave(pos, hit.value(), -1, false));
                click();
                return true;
            }
            case SCENE_SAVE_ROOM -> {
                // The button is disabled without a selected room, so selectedRoom is a valid id
                // here.
                send(SmartHomeActionPacket.sceneSave(pos, hit.value(), selectedRoom, false));
                click();
                return true;
            }
            case SCENE_SAVE_LIGHTS -> {
                send(SmartHomeActionPacket.sceneSave(pos, hit.value(), -1, true));
                click();
                return true;
            }
            case SCENE_DELETE -> {
                // The first click arms; a second on the same scene in time deletes.
                long now = minecraft == null || minecraft.level == null ? 0 : minecraft.level.getGameTime();
                // A second click on the same scene within DELETE_ARM_TICKS deletes it and closes
                // the editor; any other click arms again and restarts the window.
                if (deleteArmedScene == hit.value() && now - deleteArmedAt < DELETE_ARM_TICKS) {
                    send(SmartHomeActionPacket.sceneDelete(pos, hit.value()));
                    editingScene = -1;
                    deleteArmedScene = -1;
                } else {
                    deleteArmedScene = hit.value();
                    deleteArmedAt = now;
                }
                click();
                return true;
            }
            case SCENE_DONE, SET_DONE -> {
                // Commits a pending rename before closing the overlay.
                commitRename();
                editingScene = -1;
                settingsOpen = false;
                click();
                return true;
            }
            case SCENE_RULE -> {
                // Unchecking clears the rule; checking binds it to this scene.
                send(SmartHomeActionPacket.rule(pos, (HouseModel.Rule) hit.arg(),
                        hit.value() != 0 ? -1 : editingScene));
                click();
                return true;
            }
            case SET_NAME -> {
                beginRename(3, null, 0, panel.houseName().getString());
                click();
                return true;
            }
            case SET_FACE -> {
                // Applied locally at once, and sent to the server.
                boolean faceHiFi = hit.value() == 0;
                // Applied to the local block entity at once as well as sent, so the face changes
                // without waiting for the server.
                panel.setHiFiFace(faceHiFi);
                send(SmartHomeActionPacket.face(pos, faceHiFi));
                click();
                return true;
            }
            case SET_TOASTS -> {
                // Sends the opposite of the current toasts setting.
                send(SmartHomeActionPacket.toasts(pos, hit.value() == 0));
                click();
                return true;
            }
            case SET_RULE -> {
                // Left-click steps forward through the choices, right-click back.
                var role = (HouseModel.Rule) hit.arg();
                var choices = ruleChoices();
                // A current value missing from the choices, such as a scene deleted since, starts
                // from index 0. With choices −1, 9, 0, 4, left-click on 4 wraps to −1, and
                // right-click on −1 goes to 4.
                int i = Math.max(0, choices.indexOf(hit.value()));
                int next = Math.floorMod(i + (button == 1 ? -1 : 1), choices.size());
                send(SmartHomeActionPacket.rule(pos, role, choices.get(next)));
                click();
                return true;
            }
            case SCROLLER -> {
                // The knob height is kept for the drag events that follow.
                scrollerHeld = true;
                scrollerKnob = hit.value();
                dragScroller(mouseY, hit.value());
                return true;
            }
            case EDITOR -> {
                // EDITOR hits exist only while an overlay is drawn, so in practice the click is
                // consumed there.
                return !layout.onPlan(mouseX, mouseY) || editingScene >= 0 || settingsOpen;
            }
            default -> {
                return false;
            }
        }
    }

    /** In the light view, resample the plan shortly after a light was switched. */
    private void lightChanged() {
        // Eight ticks later tick invalidates the plan, giving the server time to switch the light
        // before the plan is sampled again.
        if (view == View.LIGHT) {
            resampleIn = 8;
        }
    }

    private void applySlider(Hit hit, double mouseX) {
        // The hit value is the mode count.
        int modes = hit.value();
        if (modes <= 1) return;
        // The pointer maps onto the slider with 4 px margins: w 108, 5 modes, pointer at x + 54
        // gives (54 − 4) / 100 = 0.5, which is mode 2.
        double frac = Math.max(0, Math.min(1, (mouseX - hit.x() - 4.0) / Math.max(1, hit.w() - 8)));
        int mode = (int) Math.round(frac * (modes - 1));
        var row = rowAt((BlockPos) hit.arg());
        // Compares against the mode from the last sync, so no packet is sent while the pointer
        // stays on the mode already set.
        if (row == null || row.mode() == mode) return;
        send(SmartHomeActionPacket.mode(panel.getBlockPos(), row.anchor(), mode));
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The slider takes the drag first, then the rail, then the map.
        if (sliderHeld != null) {
            applySlider(sliderHeld, mouseX);
            return true;
        }
        if (scrollerHeld) {
            dragScroller(mouseY, scrollerKnob);
            return true;
        }
        if (pressedOnPlan && button == 0) {
            // The drag starts once the pointer moves more than 3 px on either axis.
            if (!dragging && (Math.abs(mouseX - dragStartX) > 3 || Math.abs(mouseY - dragStartY) > 3)) {
                dragging = true;
            }
            if (dragging && fit != null) {
                // Pan moves in whole cells from the press position, against the pointer: at scale
                // 8, 40 px to the right gives panX = start − 5.
                panX = dragPanX - (int) Math.round((mouseX - dragStartX) / fit.scale());
                panZ = dragPanZ - (int) Math.round((mouseY - dragStartY) / fit.scale());
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release lets go of the slider and the rail.
        sliderHeld = null;
        scrollerHeld = false;
        if (pressedOnPlan) {
            pressedOnPlan = false;
            // The plan is resampled once after a drag, not during it.
            if (dragging) flat.invalidate();
            if (!dragging && button == 0 && fit != null) {
                // A click is checked for a stair, then a wire, then a room.
                int cx = fit.blockX((int) mouseX - layout.planX);
                int cz = fit.blockZ((int) mouseY - layout.planY);
                byte kind = flat.kind(cx, cz);
                int storeys = data == null ? 1 : data.storeys().size();
                // Clicking a stair moves up or down a storey.
                if (kind == 9 && storey < storeys - 1) {
                    // Stepping a storey up resamples the plan.
                    storey++;
                    flat.invalidate();
                    click();
                    dragging = false;
                    return true;
                }
                if (kind == 10 && storey > 0) {
                    storey--;
                    flat.invalidate();
                    click();
                    dragging = false;
                    return true;
                }
                // Clicking a wire toggles its trace.
                var wire = wireAt(cx, cz);
                // A second click on the traced wire clears the trace; any other wire replaces it.
                if (wire != null) {
                    wireFocus = wireFocus != null && wireFocus[0] == wire.x()
                            && wireFocus[1] == wire.y() && wireFocus[2] == wire.z()
                            ? null : new int[] { wire.x(), wire.y(), wire.z() };
                    click();
                    dragging = false;
                    return true;
                }
                // A click that hits no wire clears the trace.
                wireFocus = null;
                var room = roomAt(cx, cz);
                if (room == null) {
                    // A click on no room clears the selection.
                    selectedRoom = -1;
                } else {
                    // A temporary group built with the same kind and id supplies the key
                    // HomeGroups gives the room's group, which drawList matches to scroll there.
                    selectedRoom = room.id();
                    // Bring the picked room's group into view in the list.
                    scrollToGroup = new HomeGroups.Group(HomeGroups.Kind.ROOM, room.id(), List.of()).key();
                    click();
                }
            }
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Overlays swallow scrolling.
        if (editingScene >= 0 || settingsOpen) return true;

        if (layout.onPlan(mouseX, mouseY)) {
            // One zoom step per scroll event whatever its size, clamped to −4 to 6.
            int next = Math.max(-4, Math.min(6, zoom + (scrollY > 0 ? 1 : -1)));
            // Zooming out is refused when the fitted scale would drop below 4 px per cell.
            if (next < zoom && data != null) {
                // Do not zoom out below a cell scale of 4.
                int fitted = MapFit.fit(layout.planSize, data.minX(), data.minZ(), data.maxX(), data.maxZ(),
                        panel.getBlockPos().getX(), panel.getBlockPos().getZ(), next, panX, panZ).scale();
                if (fitted < 4) return true;
            }
            // The pan is adjusted so the cell under the cursor stays under it; without data only
            // the zoom changes.
            if (next != zoom && data != null) {
                // Zoom about the cursor: the cell under it stays under it.
                int[] shifted = MapFit.panToKeep(layout.planSize, data.minX(), data.minZ(), data.maxX(), data.maxZ(),
                        panel.getBlockPos().getX(), panel.getBlockPos().getZ(), zoom, next, panX, panZ,
                        (int) mouseX - layout.planX, (int) mouseY - layout.planY);
                panX = shifted[0];
                panZ = shifted[1];
            }
            zoom = next;
            flat.invalidate();
            return true;
        }
        boolean inList = mouseX >= layout.sideX && mouseX < layout.sideX + layout.sideW
                && mouseY >= layout.sideY && mouseY < layout.sideBottom;
        if (inList) {
            // 21 px per notch, one row and its gap, floored at 0; drawList applies the upper
            // bound.
            listScroll = Math.max(0, listScroll - (int) Math.round(scrollY * 21));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused name box takes every key: Enter commits, Escape cancels.
        if (renameKind >= 0 && nameBox.isFocused()) {
            // 257 and 335 are Enter and keypad Enter, 256 is Escape, in GLFW key codes.
            if (keyCode == 257 || keyCode == 335) {
                commitRename();
                return true;
            }
            if (keyCode == 256) {
                cancelRename();
                return true;
            }
            // Every key is consumed while the box has focus, so typing never recalls scenes, pans
            // the map or closes the screen.
            if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true;
        }

        // Escape first closes an overlay, then an open row or selected room, and only after that
        // reaches the default close.
        if (keyCode == 256 && (editingScene >= 0 || settingsOpen)) {
            editingScene = -1;
            settingsOpen = false;
            return true;
        }
        if (keyCode == 256 && (openRow != null || selectedRoom >= 0)) {
            openRow = null;
            selectedRoom = -1;
            return true;
        }

        // Arrows pan the map, Page Up/Down change storey.
        if (editingScene < 0 && !settingsOpen && fit != null) {
            // Arrow steps are a quarter of the plan in cells, at least 1: a 200 px plan at scale 8
            // holds 25 cells, giving 6.
            int step = Math.max(1, layout.planSize / fit.scale() / 4);
            boolean moved = switch (keyCode) {
                case 263 -> { panX -= step; yield true; }
                case 262 -> { panX += step; yield true; }
                case 265 -> { panZ -= step; yield true; }
                case 264 -> { panZ += step; yield true; }
                // 266 and 267 are Page Up and Page Down; the storey is clamped into range.
                case 266 -> { storey = Math.min(data == null ? 0 : data.storeys().size() - 1, storey + 1); yield true; }
                case 267 -> { storey = Math.max(0, storey - 1); yield true; }
                default -> false;
            };
            if (moved) {
                flat.invalidate();
                return true;
            }
        }

        // The number keys recall the scenes, like a hotbar.
        if (keyCode >= 49 && keyCode <= 57 && editingScene < 0 && !settingsOpen) {
            // Key codes 49 to 57 are the digits 1 to 9, so they map to slots 0 to 8. An empty slot
            // lets the key fall through.
            int slot = keyCode - 49;
            if (scene(slot) != null) {
                send(SmartHomeActionPacket.sceneRecall(panel.getBlockPos(), slot));
                click();
                return true;
            }
        }

        // The inventory key closes the panel.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            // The inventory key goes through onClose, which also clears the in-world outline.
            onClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // --- inline rename ---

    private void beginRename(int kind, @Nullable BlockPos row, int id, String original) {
        // Any rename already open is committed first, so only one box is ever live.
        commitRename();
        this.renameKind = kind;
        this.renameRow = row;
        this.renameId = id;
        this.renameOriginal = original;
        // The box shows the old name; the draw method for this kind places it on the next frame.
        nameBox.setValue(original);
        nameBox.setFocused(true);
        setFocused(nameBox);
    }

    /** Send the rename if the name changed, then close the box. */
    private void commitRename() {
        // Nothing is open, so nothing is sent.
        if (renameKind < 0) return;

        String value = nameBox.getValue();
        // An unchanged name sends no packet.
        if (!value.equals(renameOriginal)) {
            BlockPos pos = panel.getBlockPos();
            switch (renameKind) {
                case 0 -> {
                    if (renameRow != null) {
                        PacketDistributor.sendToServer(SmartHomeRenamePacket.row(pos, renameRow, value),
                                new CustomPacketPayload[0]);
                    }
                }
                case 1 -> PacketDistributor.sendToServer(SmartHomeRenamePacket.room(pos, renameId, value),
                        new CustomPacketPayload[0]);
                case 2 -> PacketDistributor.sendToServer(SmartHomeRenamePacket.scene(pos, renameId, value),
                        new CustomPacketPayload[0]);
                case 3 -> PacketDistributor.sendToServer(SmartHomeRenamePacket.house(pos, value),
                        new CustomPacketPayload[0]);
                default -> {}
            }
        }
        // The box always closes after a commit, whether or not anything was sent.
        cancelRename();
    }

    private void cancelRename() {
        // Clears focus from the box and the screen; the box itself is hidden on the next frame,
        // since render hides it unless placed.
        renameKind = -1;
        renameRow = null;
        nameBox.setFocused(false);
        setFocused(null);
    }

}
