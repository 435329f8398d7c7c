/*
 * Builds an on-screen dial from a power connector's wire links, lets the player change each link's
 * tension locally, and sends only the changed ones to the server in one packet once the use key is
 * let go. The constructor projects every link onto the camera's view to fix its spoke angle. Each
 * frame, render picks the hovered spoke, publishes a live preview to WireTensionView and draws
 * through WireRing via a WireCanvas adapter. Scrolling and left clicks edit pending values through
 * apply, and every release path or the tick poll ends in commit, which runs at most once. The
 * static specimen reuses the same drawing read-only.
 */
package com.alsator.client.wire;

import com.alsator.blockentity.PowerConnectorBE;
import com.alsator.book.specimen.ManualSpecimen;
import com.alsator.book.specimen.SpecimenAnatomy;
import com.alsator.network.WireTensionPacket;
import com.alsator.power.WireTension;
import com.alsator.power.WireTier;
import com.alsator.renderer.PowerConnectorRenderer;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Radial dial for the tension of every wire leaving a power connector.
 * Scrolling or clicking over a spoke changes that wire; over the hub it
 * changes them all. Releasing the use key sends the changes and closes.
 *
 * <p>The dial is the shared {@link WireRing}, also shown read-only in the
 * manual through {@link #specimen}.
 */
public class WireTensionScreen extends Screen {

    private final BlockPos connector;
    private final List<Spoke> spokes = new ArrayList<>();
    private int hovered = -1; // spoke under the cursor, -1 for the hub
    private boolean done; // committed; later releases are ignored
    /**
     * Set in init from the screen size, so it exists before the first render.
     */
    private WireRing.Frame frame;

    /**
     * One link: original is its tension when the dial opened, pending is the player's choice, and
     * commit sends only spokes where the two differ; angle is in radians on screen.
     */
    private static final class Spoke {
        final BlockPos far;
        final WireTier tier;
        final double span;
        final WireTension original;
        WireTension pending;
        double angle;

        Spoke(BlockPos far, WireTier tier, double span, WireTension original) {
            this.far = far;
            this.tier = tier;
            this.span = span;
            this.original = original;
            pending = original;
        }
    }

    public WireTensionScreen(PowerConnectorBE be) {
        super(Component.translatable("create_stats.wire_tension.title"));
        this.connector = be.getBlockPos().immutable();

        // Each spoke points the way its wire runs as seen from the camera.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vector3f left = cam.getLeftVector();
        Vector3f up = cam.getUpVector();
        Vec3 hub = Vec3.atLowerCornerOf(connector)
            .add(PowerConnectorRenderer.attachPoint(be.getBlockState()));
        var links = be.links();
        var angles = new double[links.size()];
        int i = 0;
        for (var far : links) {
            Vec3 toFar = Vec3.atLowerCornerOf(far)
                .add(PowerConnectorRenderer.attachPoint(be.getLevel(), far, connector))
                .subtract(hub);
            // Projects the wire direction onto the camera's left and up vectors, negated so x
            // grows rightward and y downward as on screen; a wire running to the camera's right
            // gives x > 0, y = 0 and angle 0.
            double x = -(toFar.x * left.x() + toFar.y * left.y() + toFar.z * left.z());
            double y = -(toFar.x * up.x() + toFar.y * up.y() + toFar.z * up.z());
            // Filled in the same loop as spokes, so angles[i] belongs to spokes.get(i).
            angles[i++] = Math.atan2(y, x);
            spokes.add(new Spoke(far.immutable(), be.tierOf(far), toFar.length(),
                PowerConnectorBE.tensionBetween(be.getLevel(), connector, far)));
        }
        // The result is read index for index, so spread must return one slot per angle in the same
        // order.
        double[] slots = WireRingLayout.spread(angles, WireRing.MIN_GAP);
        for (int s = 0; s < spokes.size(); s++)
            spokes.get(s).angle = slots[s];
    }

    @Override
    protected void init() {
        frame = WireRing.Frame.of(width, height);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeping the game running lets tick keep checking reach and the held key.
        return false;
    }

    /**
     * Left empty so the world and its previewed wires stay visible behind the dial.
     */
    @Override
    public void renderBackground(net.minecraft.client.gui.GuiGraphics g,
        int mouseX, int mouseY, float partialTick) {
    }

    // Closes once the connector is gone or out of reach, drops spokes whose
    // link is gone, and commits when the use key is no longer held.
    @Override
    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Squared distance to the block centre, so the reach limit is 8 blocks.
        if (mc.player == null || mc.level == null
            || !(mc.level.getBlockEntity(connector) instanceof PowerConnectorBE be)
            || mc.player.distanceToSqr(connector.getX() + 0.5, connector.getY() + 0.5,
            connector.getZ() + 0.5) > 8 * 8) {
            onClose();
            return;
        }
        // Removing spokes shifts later indices; hovered is recomputed on the next render before it
        // is used again.
        spokes.removeIf(s -> !be.links().contains(s.far));
        if (spokes.isEmpty()) {
            onClose();
            return;
        }
        // A release the event handlers missed still commits.
        if (!useHeld(mc))
            commit();
    }

    @Override
    public void render(net.minecraft.client.gui.GuiGraphics g,
        int mouseX, int mouseY, float partialTick) {
        // Picking before publishing keeps the preview highlight on the spoke under the cursor this
        // frame; later input events act on this hovered value.
        var panels = panels();
        hovered = WireRing.pick(frame, panels, mouseX - frame.cx(), mouseY - frame.cy());
        publishPreview();
        var uniform = uniform();
        WireRing.draw(canvas(g, font), frame, panels,
            Component.translatable("create_stats.wire_tension.all").getString(),
            (uniform == null ? Component.translatable("create_stats.wire_tension.mixed")
                : tensionName(uniform)).getString(),
            Component.translatable("create_stats.wire_tension.hint").getString(),
            hovered);
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The ring as the manual shows it. Read-only: the specimen never sends
     * anything.
     *
     * @param backdrop  draws the field behind the dial, given the cursor
     * @param resting   the spoke shown hovered while the cursor is outside
     */
    public static ManualSpecimen specimen(int w, int h, List<WireRing.Panel> panels,
        String all, String hubSub, String hint, int resting,
        BiConsumer<GuiGraphics, int[]> backdrop, Supplier<SpecimenAnatomy> anatomy) {
        var frame = WireRing.Frame.of(w, h);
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
            public void renderSpecimen(GuiGraphics g, int mouseX, int mouseY) {
                // The backdrop is drawn first so it sits under the dial; the cursor goes in as a
                // two-element array.
                backdrop.accept(g, new int[]{mouseX, mouseY});
                // The cursor is compared against 0..w and 0..h, so it is relative to the specimen;
                // outside that box the resting spoke is shown as hovered.
                boolean inside = mouseX >= 0 && mouseY >= 0 && mouseX < w && mouseY < h;
                int hovered = inside ? WireRing.pick(frame, panels,
                    mouseX - frame.cx(), mouseY - frame.cy()) : resting;
                var font = Minecraft.getInstance().font;
                g.drawManaged(() -> WireRing.draw(canvas(g, font), frame, panels,
                    all, hubSub, hint, hovered));
            }

            @Override
            public SpecimenAnatomy anatomy() {
                return anatomy.get();
            }
        };
    }

    /**
     * One panel per spoke in spoke order, so the index pick returns addresses spokes directly; the
     * ordinal and the count of tensions place the current value on its scale.
     */
    private List<WireRing.Panel> panels() {
        var out = new ArrayList<WireRing.Panel>(spokes.size());
        for (var s : spokes)
            out.add(new WireRing.Panel(s.tier.strandA(),
                tensionName(s.pending).getString(),
                Component.translatable("create_stats.wire_tension.span",
                    WireRing.spanArgs(s.span, s.pending)).getString(),
                s.pending.ordinal(), WireTension.values().length, s.angle));
        return out;
    }

    /**
     * Shared by the live screen and the specimen: text draws without shadow, shadowText with it.
     */
    static WireCanvas canvas(GuiGraphics g, Font font) {
        return new WireCanvas() {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int color) {
                g.fill(x0, y0, x1, y1, color);
            }

            @Override
            public void text(String s, int x, int y, int color) {
                g.drawString(font, s, x, y, color, false);
            }

            @Override
            public int width(String s) {
                return font.width(s);
            }

            @Override
            public void shadowText(String s, int x, int y, int color) {
                g.drawString(font, s, x, y, color, true);
            }
        };
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX,
        double scrollY) {
        // Horizontal-only scroll is left unconsumed; scrolling up steps +1, down steps -1.
        if (scrollY == 0)
            return false;
        apply(scrollY > 0 ? 1 : -1, false);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left click cycles the tension; other buttons fall through to the default handling.
        if (button == 0) {
            apply(1, true);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // When the use key is bound to a mouse button its release commits here; keyboard bindings
        // commit in keyReleased.
        if (Minecraft.getInstance().options.keyUse.matchesMouse(button)) {
            commit();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (Minecraft.getInstance().options.keyUse.matches(keyCode, scanCode)) {
            commit();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public void removed() {
        // Runs on every way the screen closes, so the preview is cleared even when tick closes it.
        WireTensionView.clearPreview();
        WireTensionHold.ringClosed();
        super.removed();
    }

    /**
     * On a spoke only that spoke moves, and the click sounds only when step or cycle returns a
     * different tension.
     */
    private void apply(int dir, boolean toggle) {
        if (hovered >= 0) {
            var s = spokes.get(hovered);
            WireTension t = toggle ? s.pending.cycle() : s.pending.step(dir);
            if (t != s.pending) {
                s.pending = t;
                click(t);
            }
            return;
        }

        // On the hub every spoke moves to the step from the most common tension.
        WireTension base = commonest();
        // With two spokes at STANDARD and one differing, base is STANDARD and all three become
        // STANDARD's step, so the odd spoke is pulled into line too.
        WireTension t = toggle ? base.cycle() : base.step(dir);
        boolean changed = false;
        for (Spoke s : spokes) {
            if (s.pending != t) {
                s.pending = t;
                changed = true;
            }
        }
        // Silent only when every spoke already held t and t equals base.
        if (changed || t != base) {
            click(t);
        }
    }

    private void commit() {
        // Both a release event and the tick poll can reach here; done makes the second call a
        // no-op.
        if (done)
            return;
        done = true;
        List<Spoke> edits = new ArrayList<>();
        for (var s : spokes)
            if (s.pending != s.original)
                edits.add(s);
        if (!edits.isEmpty()) {
            // Parallel arrays: far[i] is the packed far-end position and tensions[i] the id of its
            // new tension.
            var far = new long[edits.size()];
            var tensions = new byte[edits.size()];
            for (int i = 0; i < edits.size(); i++) {
                far[i] = edits.get(i).far.asLong();
                tensions[i] = (byte) edits.get(i).pending.id();
            }
            PacketDistributor.sendToServer(
                new WireTensionPacket(connector, far, tensions));
        }
        // Closing with no edits sends nothing; removed then clears the preview.
        onClose();
    }

    /**
     * Every spoke's far end maps to its pending tension; focus holds all of them while the hub is
     * hovered, otherwise only the hovered spoke. Fresh collections are built each frame and handed
     * over.
     */
    private void publishPreview() {
        Map<Long, WireTension> tension = new HashMap<>();
        Set<Long> focus = new HashSet<>();
        for (int i = 0; i < spokes.size(); i++) {
            var s = spokes.get(i);
            tension.put(s.far.asLong(), s.pending);
            if (hovered == -1 || hovered == i)
                focus.add(s.far.asLong());
        }
        WireTensionView.preview(connector, tension, focus);
    }

    /**
     * Empty spokes give STANDARD. Ties go to the tension whose count reaches the maximum first: A,
     * B, B, A gives B, since B hits 2 at the third spoke and A only ties it later.
     */
    private WireTension commonest() {
        var counts = new EnumMap<WireTension, Integer>(WireTension.class);
        WireTension best = WireTension.STANDARD;
        int bestN = 0;
        for (var s : spokes) {
            int n = counts.merge(s.pending, 1, Integer::sum);
            if (n > bestN) {
                best = s.pending;
                bestN = n;
            }
        }
        return best;
    }

    private static void click(WireTension t) {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 0.8f + 0.15f * t.ordinal()));
    }

    /**
     * Polls GLFW directly so the use key is seen whether it is bound to a mouse button or a
     * keyboard key.
     */
    private static boolean useHeld(Minecraft mc) {
        var use = mc.options.keyUse;
        var key = use.getKey();
        long window = mc.getWindow().getWindow();
        return key.getType() == InputConstants.Type.MOUSE
            ? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
            : InputConstants.isKeyDown(window, key.getValue());
    }

    /**
     * Null when the spokes disagree or when there are none.
     */
    private WireTension uniform() {
        WireTension t = null;
        for (var s : spokes) {
            if (t == null)
                t = s.pending;
            else if (t != s.pending)
                return null;
        }
        return t;
    }

    private Component tensionName(WireTension t) {
        return Component.translatable(WireRing.levelKey(t));
    }

}
