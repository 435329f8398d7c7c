/*
 * Draws guides for binding power couplers while the player holds a wiring item. Each client tick,
 * tick clears its shared state, finds the couplers within RADIUS in the world and in sub-levels,
 * and asks the shared Outliner to draw a box for each coupler's foreign and grid sockets. Each box
 * is styled by whether the socket is connected, faulted, or relevant to the held item. Every
 * outline registers a string key in LIVE_SLOTS, and retire then removes outlines whose keys were
 * shown before but were not set this tick. For the coupler under the crosshair, tick also stores a
 * text line and colour that renderHud later draws under the crosshair.
 */
package com.alsator.client;

import com.alsator.battle.world.SablePlots;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.UniversalPowerCouplerBE;
import com.alsator.compat.ForeignAnchorReader;
import com.alsator.compat.ForeignSpools;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.item.CableItem;
import com.alsator.item.CopperWireItem;
import com.alsator.power.CouplerFault;
import com.alsator.power.CouplerSockets;
import com.alsator.power.CouplerSockets.End;
import com.simibubi.create.AllSpecialTextures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The binding guide for {@link UniversalPowerCouplerBE}: while the player holds a wiring item, nearby
 * couplers outline their foreign and grid sockets in the world, and the coupler under the crosshair
 * shows its bind state as a line of text on the HUD.
 */
@OnlyIn(Dist.CLIENT)
public final class CouplerBindHint {

    /**
     * Holds only static state and methods and is never instantiated.
     */
    private CouplerBindHint() {
    }

    /**
     * Plain 24-bit RGB values; renderHud adds the alpha byte.
     */
    private static final int AMBER = 0xE0A44C;
    private static final int CYAN = 0x6BE4FF;
    private static final int GREEN = 0x63D68A;
    private static final int RED = 0xE5533D;
    private static final int PALE = 0xD8D2C4;

    /**
     * Measured in blocks; it sets both the chunk scan span and the squared distance limit of 36.
     */
    private static final int RADIUS = 6;

    /**
     * Outline thickness by emphasis: a targeted socket is drawn thickest at about 0.045, an armed
     * one thinner, an idle one thinnest.
     */
    private static final float LINE_AIMED = 1 / 22f;
    private static final float LINE_ARMED = 1 / 32f;
    private static final float LINE_IDLE = 1 / 52f;
    /**
     * Amounts the socket box is inflated by; the negative values shrink connected and idle boxes
     * slightly inside the socket.
     */
    private static final float GROW_AIMED = 0.028f;
    private static final float GROW_BREATH = 0.012f;
    private static final float GROW_SATISFIED = -0.028f;
    private static final float GROW_IDLE = -0.020f;

    public enum Face { FOREIGN, GRID }

    /** The visual state of one socket. */
    public enum FaceState {
        /** Not connected yet. */
        PROMPT,
        /** Connected. */
        SATISFIED,
        /** The foreign side reports a fault that blocks flow. */
        FAULT
    }

    /** The visual state of the given socket, derived from the coupler's fault and connections. */
    public static FaceState faceState(UniversalPowerCouplerBE coupler, End end) {
        CouplerFault fault = coupler.fault();
        if (end == End.FOREIGN) {
            // A NO_FOREIGN fault is left out, so a socket that simply has nothing bound shows as a
            // prompt rather than red.
            if (fault.blocksFlow() && fault.isTheirSide() && fault != CouplerFault.NO_FOREIGN) return FaceState.FAULT;
            return coupler.foreignEndpoint().present() ? FaceState.SATISFIED : FaceState.PROMPT;
        }
        // The grid socket never reports FAULT; it is only connected or waiting.
        return coupler.gridConnected() ? FaceState.SATISFIED : FaceState.PROMPT;
    }

    // --- the in-world guides --------------------------------------------------------------------------

    /** Outliner slots set this tick, and those currently shown, so stale ones can be removed. */
    private static final Set<Object> LIVE_SLOTS = new HashSet<>(8);
    /**
     * Keys are the strings built by slot, so a key equals the one from the previous tick for the
     * same socket and kind.
     */
    private static final Set<Object> SHOWN_SLOTS = new HashSet<>(8);

    /** The HUD line for the coupler under the crosshair. */
    @Nullable private static Component hudLine;
    /**
     * Kept from the last describe call and only read while hudLine is non-null.
     */
    private static int hudColour = AMBER;

    /**
     * Which socket a held item relates to: copper wire, cable and power connectors to the grid socket,
     * other wiring items to the foreign socket; anything else to none.
     */
    @Nullable
    public static Face emphasis(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // These checks run before ForeignSpools, so copper wire and cable always relate to the
        // grid socket whatever isWiringItem would report for them.
        if (stack.getItem() instanceof CopperWireItem
                || stack.getItem() instanceof CableItem) return Face.GRID;
        if (stack.getItem() instanceof BlockItem item) {
            if (item.getBlock() instanceof PowerConnectorBlock) return Face.GRID;
        }
        return ForeignSpools.isWiringItem(stack) ? Face.FOREIGN : null;
    }

    /** Copper wire also relates to the foreign socket. */
    @Nullable
    private static Face emphasisAlso(@Nullable ItemStack stack) {
        // Together with emphasis, this makes copper wire highlight both sockets.
        return stack != null && stack.getItem() instanceof CopperWireItem ? Face.FOREIGN : null;
    }

    /** Rebuilds every guide for the nearby couplers, and the HUD line for the one under the crosshair. */
    public static void tick() {
        // Cleared first so the HUD line disappears on any early return or when no coupler is aimed
        // at.
        hudLine = null;
        LIVE_SLOTS.clear();

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            // Without a player or level, every guide still on screen is removed.
            clear();
            return;
        }

        // The first hand holding a relevant item wins, checked in InteractionHand order, so the
        // main hand comes first.
        ItemStack wiring = wiringInHand(player);
        if (wiring == null) {
            clear();
            return;
        }
        Face emphasis = emphasis(wiring);
        Face both = emphasisAlso(wiring);

        BlockPos aimed = mc.hitResult instanceof BlockHitResult block ? block.getBlockPos() : null;

        // The anchor the held wiring item is already bound to, if any.
        BlockPos forwarded = ForeignAnchorReader.peek(wiring);
        // The crosshair position is passed in so an aimed coupler beyond RADIUS is still drawn and
        // described.
        for (UniversalPowerCouplerBE coupler : nearby(level, player, aimed)) {
            boolean aimedAt = coupler.getBlockPos().equals(aimed);
            // Only the foreign socket receives the bound anchor, so only it can get the connecting
            // line.
            socket(level, coupler, End.FOREIGN, coupler.foreignFace(), emphasis == Face.FOREIGN || both == Face.FOREIGN, aimedAt, forwarded);
            socket(level, coupler, End.GRID, coupler.gridFace(), emphasis == Face.GRID, aimedAt, null);
            if (aimedAt) describe(coupler);
        }
        // Runs after every socket call, so LIVE_SLOTS holds the complete set for this tick before
        // stale outlines are removed.
        retire();
    }

    /** Removes every guide this class put up. Safe to call when none are live. */
    public static void clear() {
        if (SHOWN_SLOTS.isEmpty()) return;
        for (Object slot : SHOWN_SLOTS) {
            Outliner.getInstance().remove(slot);
        }
        SHOWN_SLOTS.clear();
    }

    /** Draws one socket's outline box, and for an unconnected foreign socket a line from the bound anchor. */
    private static void socket(ClientLevel level, UniversalPowerCouplerBE coupler, End end, Direction aim,
                               boolean emphasised, boolean targeted, @Nullable BlockPos forwarded) {
        final BlockPos pos = coupler.getBlockPos();
        // A null box means this block state has no such socket; no slot is registered, so retire
        // removes any outline left from before.
        AABB box = CouplerSockets.local(coupler.getBlockState(), end);
        if (box == null) return;
        boolean foreign = (end == End.FOREIGN);
        FaceState state = CouplerBindHint.faceState(coupler, end);

        // AMBER marks the foreign socket, CYAN the grid socket, GREEN a connected one and RED a fault.
        // Only a face that needs attention gets the selection texture.
        float throb = Mth.sin((level.getGameTime() % 200L) * 0.0314f) * 0.5f + 0.5f;
        // The throb factor completes about one sine cycle per 200 ticks, since 200 × 0.0314 ≈ 2π,
        // and is rescaled from −1..1 to 0..1.
        float inflate;
        float lineWidth;
        int colour;
        boolean alive;
        // A connected socket is drawn shrunk, thin, green and without a face texture, whatever is
        // held or targeted.
        if (state == FaceState.SATISFIED) {
            inflate = GROW_SATISFIED;
            lineWidth = LINE_IDLE;
            colour = GREEN;
            alive = false;
        } else if (state == FaceState.FAULT) {
            inflate = (targeted ? GROW_AIMED : 0.0f) + throb * GROW_BREATH;
            lineWidth = targeted ? LINE_AIMED : LINE_ARMED;
            colour = RED;
            alive = true;
        } else if (!emphasised) {
            inflate = GROW_IDLE;
            lineWidth = LINE_IDLE;
            colour = foreign ? AMBER : CYAN;
            alive = false;
        } else {
            inflate = (targeted ? GROW_AIMED : 0.0f) + throb * GROW_BREATH;
            lineWidth = targeted ? LINE_AIMED : LINE_ARMED;
            colour = foreign ? AMBER : CYAN;
            alive = true;
        }

        // Calling slot also marks the key as live for this tick.
        Object boxSlot = slot(pos, end, "box");
        // Reusing the same key each tick updates the existing outline instead of adding a new one.
        Outliner.getInstance().chaseAABB(boxSlot, worldBox(level, pos, box).inflate(inflate))
                .colored(colour).lineWidth(lineWidth)
                .withFaceTexture(alive ? AllSpecialTextures.SELECTION : null)
                .highlightFace(alive ? aim : null)
                .disableLineNormals();

        // A growing line from the bound anchor to the foreign socket, while it is not yet connected.
        if (foreign && forwarded != null && state != FaceState.SATISFIED) {
            // Both ends are projected out of any sub-level, so the line joins the positions as
            // they appear in the world.
            Vec3 from = SableBridge.projectOutOfSubLevel(level, Vec3.atCenterOf(forwarded));
            Vec3 to = SableBridge.projectOutOfSubLevel(level, CouplerSockets.anchor(coupler.getBlockState(), end)
                    .add(pos.getX(), pos.getY(), pos.getZ()));
            // The line grows over the first 24 ticks of each 60-tick cycle, then stays full for 36
            // ticks; for example, tick 12 gives 0.5 and tick 40 clamps from 1.67 to 1.
            float phase = Mth.clamp((level.getGameTime() % 60L) / 24.0f, 0.0f, 1.0f);
            Outliner.getInstance().endChasingLine(slot(pos, end, "line"), from, to, phase, true)
                    .colored(AMBER).lineWidth(1 / 24f).disableLineNormals();
        }
    }

    /** Projects all eight corners of a block-local box out of any sub-level and bounds the result. */
    private static AABB worldBox(Level level, BlockPos pos, AABB box) {
        // Shifts the socket box from block-local to the block's absolute position before
        // projecting it.
        AABB local = box.move(pos.getX(), pos.getY(), pos.getZ());
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        // Bits 0, 1 and 2 of the loop counter choose max or min on X, Y and Z, so the loop visits
        // all eight corners; for example, corner 5 (binary 101) is maxX, minY, maxZ.
        for (int corner = 0; corner < 8; corner++) {
            Vec3 p = SableBridge.projectOutOfSubLevel(level,
                    new Vec3(((corner & 1) == 0) ? local.minX : local.maxX,
                             ((corner & 2) == 0) ? local.minY : local.maxY,
                             ((corner & 4) == 0) ? local.minZ : local.maxZ));
            // Taking the min and max of the projected corners gives a box that encloses the socket
            // even if projection rotates it.
            x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y); z0 = Math.min(z0, p.z);
            x1 = Math.max(x1, p.x); y1 = Math.max(y1, p.y); z1 = Math.max(z1, p.z);
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    /** Sets the HUD line and its colour from the coupler's connections and fault. */
    private static void describe(UniversalPowerCouplerBE coupler) {
        CouplerFault fault = coupler.fault();
        // Neither side connected yet: one hint for both.
        if (!coupler.foreignEndpoint().present() && !coupler.gridConnected()
            && (fault == CouplerFault.NO_FOREIGN || fault == CouplerFault.NO_GRID)) {
            hudLine = Component.translatable("create_stats.universal_power_coupler.hint.needs_both");
            hudColour = AMBER;
            return;
        }
        // With no fault at all, both sides count as bound and the line turns green.
        if (!fault.isFault()) {
            hudLine = Component.translatable("create_stats.universal_power_coupler.hint.both");
            hudColour = GREEN;
            return;
        }
        hudLine = Component.translatable(fault.langKey());
        // Colour follows the fault's side: amber for the foreign side, cyan for our side, red for
        // a loop, pale for anything else.
        hudColour = fault.isTheirSide() ? AMBER : fault.isOurSide() ? CYAN
                : fault == CouplerFault.LOOPED ? RED : PALE;
    }

    /** Draws the HUD line just below the crosshair. */
    public static void renderHud(GuiGraphics graphics) {
        // Null unless this tick's tick call described an aimed coupler.
        if (hudLine == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        String text = hudLine.getString();
        // Centres the text horizontally and places it 12 pixels below the screen centre.
        int x = graphics.guiWidth() / 2 - mc.font.width(text) / 2;
        int y = graphics.guiHeight() / 2 + 12;
        // Adds a full alpha byte to the 24-bit colour so the text is opaque.
        graphics.drawString(mc.font, text, x, y, 0xFF000000 | hudColour, true);
    }

    // --- plumbing -------------------------------------------------------------------------------------

    /** Removes the slots that were shown before but were not set this tick. */
    private static void retire() {
        // Removes from the outliner, and forgets, each key that was shown before but was not set
        // this tick; the live keys are then merged in as the new shown set.
        SHOWN_SLOTS.removeIf(slot -> {
            if (LIVE_SLOTS.contains(slot)) return false;
            Outliner.getInstance().remove(slot);
            return true;
        });
        SHOWN_SLOTS.addAll(LIVE_SLOTS);
    }

    private static Object slot(BlockPos pos, End end, String kind) {
        // The packed position, socket end and kind make each box and line key unique, and because
        // the strings are equal across ticks, the sets match them by value.
        Object key = "coupler_hint:" + pos.asLong() + ":" + end + ":" + kind;
        LIVE_SLOTS.add(key);
        return key;
    }

    @Nullable
    private static ItemStack wiringInHand(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (emphasis(stack) != null) return stack;
        }
        return null;
    }

    /** The couplers to draw: every loaded one near us, in the world and in sub-levels, plus whatever the crosshair rests on. */
    private static List<UniversalPowerCouplerBE> nearby(ClientLevel level, Player player, @Nullable BlockPos aimed) {
        List<UniversalPowerCouplerBE> found = new ArrayList<>(4);
        Vec3 eye = player.position();
        BlockPos centre = player.blockPosition();
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives; a player at x = 20 covers blocks 14 to 26, which is chunks 0 to 1.
        for (int cx = (centre.getX() - RADIUS) >> 4; cx <= (centre.getX() + RADIUS) >> 4; cx++) {
            for (int cz = (centre.getZ() - RADIUS) >> 4; cz <= (centre.getZ() + RADIUS) >> 4; cz++) {
                // Passing false returns a chunk only if it is already loaded, and anything other
                // than a LevelChunk is skipped.
                if (!(level.getChunkSource().getChunk(cx, cz, false) instanceof LevelChunk chunk)) continue;
                // Distance is measured from player.position() to each block centre against RADIUS
                // squared, 36.
                collect(chunk, found, be -> be.getBlockPos().distToCenterSqr(eye) <= RADIUS * RADIUS);
            }
        }
        // Sub-levels whose world bounds are near the player: range each coupler by its projected position.
        for (Object subLevel : SableBridge.listSubLevels(level)) {
            AABB span = SablePlots.worldBounds(subLevel);
            // Sub-levels whose world bounds, grown by RADIUS, do not contain the player are
            // skipped without scanning their chunks.
            if (span == null || !span.inflate(RADIUS).contains(eye)) continue;
            for (LevelChunk chunk : SablePlots.plotChunks(subLevel)) {
                collect(chunk, found, be -> SableBridge
                        .projectOutOfSubLevel(level, Vec3.atCenterOf(be.getBlockPos()))
                        .distanceToSqr(eye) <= RADIUS * RADIUS);
            }
        }

        // The aimed coupler is added even outside range, with the contains check keeping the list
        // free of duplicates.
        if (aimed != null && level.getBlockEntity(aimed) instanceof UniversalPowerCouplerBE aim
                && !found.contains(aim)) {
            found.add(aim);
        }
        return found;
    }

    private static void collect(LevelChunk chunk, List<UniversalPowerCouplerBE> into,
                                Predicate<UniversalPowerCouplerBE> inRange) {
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            // Removed block entities are skipped, and the contains check stops a coupler already
            // found from being added twice.
            if (be instanceof UniversalPowerCouplerBE coupler && !coupler.isRemoved()
                    && inRange.test(coupler) && !into.contains(coupler)) {
                into.add(coupler);
            }
        }
    }
}
