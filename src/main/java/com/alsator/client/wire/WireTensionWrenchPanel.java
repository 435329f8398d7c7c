/*
 * Runs the client-side wrench HUD for the power connector under the crosshair and sends tension
 * changes for its wires to the server. Each client tick finds the hovered connector, resets or
 * restores the tracked target and pick, prunes `pending`, and republishes a preview to
 * `WireTensionView`. Scroll events either move the pick or send a `WireTensionPacket`. Sent
 * tensions are kept in `pending` so that the preview and later steps use them before the server's
 * change reaches the wire. `render` and `specimen` both draw through `WrenchPanel`, using state
 * that only the tick handler sets.
 */
package com.alsator.client.wire;

import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.network.WireTensionPacket;
import com.alsator.power.WireTension;
import com.alsator.renderer.PowerConnectorRenderer;
import com.simibubi.create.AllItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Wrench HUD panel for the power connector under the crosshair. Scrolling
 * steps the tension of all its wires together; Shift+scroll picks a single
 * wire, which plain scrolling then adjusts on its own.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class WireTensionWrenchPanel {

    /**
     * The connector the panel tracks, set only by the tick handler; null means the panel is shut,
     * and both `render` and `onScroll` need it to match the hovered connector.
     */
    @Nullable
    private static BlockPos target;
    /** Shift-selected destination index, or -1 for the whole wire. */
    private static int selected = -1;
    /** Tensions sent to the server but not yet seen on the wire, keyed by destination. */
    private static final Map<Long, WireTension> pending = new HashMap<>();
    /**
     * Whether a preview has been published, so `release` clears it once rather than on every tick
     * spent looking at nothing.
     */
    private static boolean previewing;
    // Selection memory: looking away from a connector and back onto it shortly
    // afterwards restores the wire that was picked.
    /** How long, in ticks, a lapsed selection is remembered. */
    private static final int REMEMBER_TICKS = 60;
    /**
     * Client tick counter, advanced once per Post tick; used only to time the selection memory.
     */
    private static long ticks;
    /**
     * Written only by `release` when a tracked target is let go: which connector it was, its pick,
     * and the tick it was lost.
     */
    @Nullable
    private static BlockPos lastTarget;
    private static int lastSelected = -1;
    private static long lostAt;

    private WireTensionWrenchPanel() {
    }

    /**
     * Tick order matters: `release` wipes `selected`, so the remembered pick is restored only
     * after it. Pruning runs before `publishPreview` so the preview never shows a pending tension
     * the wire has already reached.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ticks++;
        Minecraft minecraft = Minecraft.getInstance();
        PowerConnectorBE be = hovered(minecraft);
        if (be == null) {
            release();
            return;
        }
        BlockPos pos = be.getBlockPos();
        // A different connector, or the first one after none, starts fresh. For example, a
        // connector lost at tick 100 and hovered again at tick 160 gets its pick back (160 - 100 =
        // 60), but not at tick 161.
        if (!pos.equals(target)) {
            release();
            target = pos.immutable();
            // Returning to the same connector soon enough restores the picked wire.
            if (pos.equals(lastTarget) && ticks - lostAt <= REMEMBER_TICKS) {
                selected = lastSelected;
            }
        }
        // A pick that no longer points at a link falls back to the whole wire.
        List<BlockPos> links = be.links();
        // The link list can shrink between ticks, e.g. a pick of 3 with only 3 links left (indices
        // 0 to 2) falls back to -1.
        if (selected >= links.size()) {
            selected = -1;
        }
        // Drop a pending tension once its link is gone or the wire already
        // carries exactly that tension.
        pending.entrySet().removeIf(e -> {
            // Keys are `BlockPos.asLong` values written by `send`, decoded back to compare with
            // the links; the tension check uses identity because `WireTension` is an enum.
            BlockPos dest = BlockPos.of(e.getKey());
            return !links.contains(dest)
                    || PowerConnectorBE.tensionBetween(be.getLevel(), pos, dest) == e.getValue();
        });
        publishPreview(be);
    }

    /**
     * Acts only once a tick has set `target` to the hovered connector and it has links, and only
     * for vertical scrolling; otherwise the event is left untouched.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        PowerConnectorBE be = hovered(minecraft);
        if (be == null || !be.getBlockPos().equals(target) || be.links().isEmpty()
                || event.getScrollDeltaY() == 0) {
            return;
        }
        // The event is consumed so that this scroll does nothing else.
        event.setCanceled(true);
        // Only the sign counts: any upward delta is one step up, however large.
        int step = event.getScrollDeltaY() > 0 ? 1 : -1;
        List<BlockPos> links = be.links();
        if (minecraft.player != null && minecraft.player.isShiftKeyDown()) {
            // Shift+scroll picks a wire without changing any tension; one click per pick.
            selected = WireRingLayout.nextPick(selected, links.size(), step);
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.4F, 0.4F));
            publishPreview(be);
            return;
        }
        if (selected >= 0) {
            // A single picked wire steps from its own shown tension.
            BlockPos dest = links.get(selected);
            WireTension current = shown(be, dest);
            WireTension stepped = current.step(step);
            // Nothing is sent when stepping leaves the wire's tension as it was.
            if (stepped != current) {
                send(be, List.of(dest), stepped);
            }
            return;
        }
        // All wires at once: one step from the most common tension.
        WireTension anchor = commonest(be);
        WireTension stepped = anchor.step(step);
        // Even when the common tension cannot move, disagreeing wires are sent together: with
        // wires at A, A and B and A unable to step, `stepped` equals A, `uniform` is null, and all
        // three are set to A.
        if (stepped != anchor || uniform(be) == null) {
            send(be, links, stepped);
        }
    }

    /** Registers the panel's HUD layer below the chat. */
    @EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Layer {
        private Layer() {
        }

        /**
         * Hooks `render` into the HUD under the chat, keyed by this mod's namespace.
         */
        @SubscribeEvent
        public static void register(RegisterGuiLayersEvent event) {
            event.registerBelow(
                    VanillaGuiLayers.CHAT,
                    ResourceLocation.fromNamespaceAndPath("create_stats", "wire_tension_wrench"),
                    WireTensionWrenchPanel::render);
        }
    }

    /**
     * Looks the block entity up again every frame rather than keeping it, so the panel stays shut
     * if the tracked position no longer holds a connector.
     */
    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (target == null || minecraft.options.hideGui || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(target) instanceof PowerConnectorBE be)) {
            return;
        }
        if (be.links().isEmpty()) {
            drawEmpty(graphics, minecraft.font);
            return;
        }
        draw(graphics, minecraft.font, be);
    }

    /** The connector you're looking at while holding a wrench; null for every reason
     *  the panel should stay shut. */
    @Nullable
    private static PowerConnectorBE hovered(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // Any open screen, spectator mode or a main hand without Create's wrench closes the panel.
        if (player == null || minecraft.level == null || minecraft.screen != null
                || player.isSpectator() || !AllItems.WRENCH.isIn(player.getMainHandItem())) {
            return null;
        }
        if (!(minecraft.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // Both the block and its block entity must be the connector types.
        return minecraft.level.getBlockState(hit.getBlockPos()).getBlock() instanceof PowerConnectorBlock
                && minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof PowerConnectorBE be
                ? be : null;
    }

    private static void release() {
        // The guard matters because `release` runs on every tick spent looking elsewhere; without
        // it `lostAt` would keep moving forward and `lastTarget` would become null, so the
        // remembered pick would be lost.
        if (target != null) {
            // Keep the reconsideration window open from the moment you let go.
            lastTarget = target;
            lastSelected = selected;
            lostAt = ticks;
        }
        target = null;
        selected = -1;
        pending.clear();
        if (previewing) {
            WireTensionView.clearPreview();
            previewing = false;
        }
    }

    /**
     * All destinations get the same band byte, taken from the tension's id. `pending` is filled
     * before the preview so that it shows the new value at once.
     */
    private static void send(PowerConnectorBE be, List<BlockPos> dests, WireTension tension) {
        long[] packed = new long[dests.size()];
        byte[] bands = new byte[dests.size()];
        for (int i = 0; i < dests.size(); i++) {
            packed[i] = dests.get(i).asLong();
            bands[i] = (byte) tension.id();
            pending.put(packed[i], tension);
        }
        PacketDistributor.sendToServer(new WireTensionPacket(be.getBlockPos(), packed, bands));
        publishPreview(be);
    }

    /** Publishes every wire's shown tension; the picked wire, or all of them
     *  when none is picked, is highlighted. */
    private static void publishPreview(PowerConnectorBE be) {
        // `nocks` holds the packed positions to highlight: every wire when nothing is picked, else
        // only the picked one.
        Map<Long, WireTension> wires = new HashMap<>();
        Set<Long> nocks = new HashSet<>();
        List<BlockPos> links = be.links();
        for (int i = 0; i < links.size(); i++) {
            BlockPos dest = links.get(i);
            wires.put(dest.asLong(), shown(be, dest));
            if (selected == -1 || selected == i) {
                nocks.add(dest.asLong());
            }
        }
        WireTensionView.preview(be.getBlockPos(), wires, nocks);
        previewing = true;
    }

    /** The tension to show for this wire: the pending one if we've sent one,
     *  otherwise the wire's current tension from {@link PowerConnectorBE}. */
    private static WireTension shown(PowerConnectorBE be, BlockPos dest) {
        WireTension about = pending.get(dest.asLong());
        return about != null ? about : PowerConnectorBE.tensionBetween(be.getLevel(), be.getBlockPos(), dest);
    }

    /**
     * Counts shown tensions in link order, and a tension becomes `best` only when its count passes
     * the current best, so ties go to whichever reached the count first. With A, B, B, A the
     * result is B, because B reached 2 first. With no links the result is `STANDARD`.
     */
    private static WireTension commonest(PowerConnectorBE be) {
        Map<WireTension, Integer> counts = new EnumMap<>(WireTension.class);
        WireTension best = WireTension.STANDARD;
        int bestCount = 0;
        for (BlockPos dest : be.links()) {
            WireTension it = shown(be, dest);
            int count = counts.merge(it, 1, Integer::sum);
            if (count > bestCount) {
                best = it;
                bestCount = count;
            }
        }
        return best;
    }

    /** The shared tension, or null when the wires disagree. */
    @Nullable
    private static WireTension uniform(PowerConnectorBE be) {
        // Returns null both when the wires disagree and when there are no links.
        WireTension shared = null;
        for (BlockPos dest : be.links()) {
            WireTension it = shown(be, dest);
            if (shared == null) {
                shared = it;
            } else if (shared != it) {
                return null;
            }
        }
        return shared;
    }

    /**
     * Straight-line distance in blocks between the two attach points: the block corner plus the
     * renderer's attach offset at each end.
     */
    private static double span(PowerConnectorBE be, BlockPos dest) {
        var level = be.getLevel();
        Vec3 from = Vec3.atLowerCornerOf(be.getBlockPos()).add(PowerConnectorRenderer.attachPoint(be.getBlockState()));
        Vec3 to = Vec3.atLowerCornerOf(dest).add(PowerConnectorRenderer.attachPoint(level, dest, be.getBlockPos()));
        return to.distanceTo(from);
    }

    private static void draw(GuiGraphics graphics, Font font, PowerConnectorBE be) {
        List<BlockPos> links = be.links();
        // Level/detail/colour belong to the SUBJECT: the selected wire when
        // there is one, otherwise the group's shared tension (when the wires
        // agree) or the commonest.
        WireTension subject;
        Component detail;
        @Nullable int[] swatch = null;
        // `selected` is kept below `links.size()` by the tick handler, so `get` stays in bounds.
        if (selected >= 0) {
            BlockPos dest = links.get(selected);
            subject = shown(be, dest);
            detail = Component.translatable("create_stats.wire_tension.span", WireRing.spanArgs(span(be, dest), subject));
            // The level-row swatch appears only for a picked wire, using that wire's tier colour.
            swatch = be.tierOf(dest).strandA();
        } else {
            WireTension shared = uniform(be);
            subject = shared != null ? shared : commonest(be);
            detail = shared != null
                    ? Component.translatable("create_stats.wire_tension.wire_count", links.size())
                    : Component.translatable("create_stats.wire_tension.mixed");
        }
        // One tab colour per link, in link order, so tab i matches `selected == i`.
        List<int[]> tabs = new ArrayList<>(links.size());
        for (BlockPos dest : links) {
            tabs.add(be.tierOf(dest).strandA());
        }

        WrenchPanel.View view = new WrenchPanel.View(tabs, selected,
                Component.translatable(WrenchPanel.ALL_KEY).getString(),
                Component.translatable(WireRing.levelKey(subject)).getString(),
                swatch,
                subject.ordinal(),
                WireTension.values().length,
                detail.getString(),
                Component.translatable(WrenchPanel.HINT_KEY).getString());
        // Centred horizontally, its bottom edge LIFT pixels above the screen's bottom.
        WireCanvas canvas = WireTensionScreen.canvas(graphics, font);
        // Measured first so that the panel can be centred by its own width.
        int[] box = WrenchPanel.size(canvas, view);
        WrenchPanel.draw(canvas, view, (graphics.guiWidth() - box[0]) / 2,
                graphics.guiHeight() - WrenchPanel.LIFT - box[1]);
    }

    /**
     * The panel as a manual specimen: the backdrop, the crosshair at
     * {@code aim}, and the panel for {@code view} drawn at {@code at}.
     */
    public static ManualSpecimen specimen(int w, int h, WrenchPanel.View view,
            int[] at, int[] aim, Consumer<GuiGraphics> backdrop, Supplier<SpecimenAnatomy> anatomy) {
        // Uses only the given arguments, not this class's static state, so a manual page can show
        // any panel layout.
        return new ManualSpecimen() {
            @Override
            public int specimenWidth() {
                return w;
            }

            @Override
            public int specimenHeight() {
                return h;
            }

            @Override
            public void renderSpecimen(GuiGraphics graphics, int x, int y) {
                backdrop.accept(graphics);
                // The crosshair at its mark, centred on the 15x15 sprite.
                graphics.blitSprite(ResourceLocation.withDefaultNamespace("hud/crosshair"),
                        aim[0] - 7, aim[1] - 7, 15, 15);
                Font font = Minecraft.getInstance().font;
                // Drawn inside `drawManaged` after the backdrop and crosshair, so the panel lands
                // on top of them.
                graphics.drawManaged(() -> WrenchPanel.draw(WireTensionScreen.canvas(graphics, font),
                        view, at[0], at[1]));
            }

            @Override
            public SpecimenAnatomy anatomy() {
                return anatomy.get();
            }
        };
    }

    /**
     * Uses the same placement as `draw`: centred, with its bottom `LIFT` pixels above the screen's
     * bottom.
     */
    private static void drawEmpty(GuiGraphics graphics, Font font) {
        String message = Component.translatable(WrenchPanel.EMPTY_KEY).getString();
        WireCanvas canvas = WireTensionScreen.canvas(graphics, font);
        int[] box = WrenchPanel.emptySize(canvas, message);
        WrenchPanel.drawEmpty(canvas, message,
                (graphics.guiWidth() - box[0]) / 2, graphics.guiHeight() - WrenchPanel.LIFT - box[1]);
    }

}
