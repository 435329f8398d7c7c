/*
 * Client-side wiring overlay: each tick() call rescans the contactors within RADIUS of the player,
 * outlines their six studs and builds the HUD line that renderHud() later draws. outline()
 * registers every stud's slot key in LIVE_SLOTS via slot(), and retire() then compares LIVE_SLOTS
 * with SHOWN_SLOTS to remove outlines that were not offered again. hudLine is the only state
 * shared with renderHud, so the HUD always shows what the last tick left. clear() removes every
 * shown outline once the player stops holding wiring or has no level.
 */
package com.alsator.client;

import com.alsator.block.ContactorBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.ContactorBE;
import com.alsator.contactor.ContactorLogic;
import com.alsator.contactor.ContactorStuds;
import com.alsator.item.CableItem;
import com.alsator.item.CopperWireItem;
import com.simibubi.create.AllSpecialTextures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Wiring overlay for the contactor. While the player holds copper wire, a cable or a power
 * connector, every nearby contactor outlines its six studs: linked studs are green, line studs
 * amber, load studs cyan, and the aimed stud is highlighted and described in a HUD line.
 *
 * <p>Each tick collects the live outline slots; anything shown before but not offered again is
 * removed from the Outliner.
 */
@OnlyIn(Dist.CLIENT)
public final class ContactorBindHint {

    private ContactorBindHint() {}

    /** Reach of the overlay, in blocks. */
    private static final int RADIUS = 5;

    /**
     * AMBER is reused, with full alpha, as the HUD text colour in renderHud.
     */
    private static final int AMBER = 0xE0A44C;
    private static final int CYAN = 0x6BE4FF;
    private static final int GREEN = 0x7BE38C;

    /**
     * Outline width for non-aimed studs; the aimed stud uses the thicker LINE_AIMED (1/22 versus
     * 1/32).
     */
    private static final float LINE_ARMED = 1f / 32f;
    private static final float LINE_AIMED = 1f / 22f;
    /** Signed "grow": idle studs shrink slightly … */
    private static final float GROW_IDLE = -0.012f;
    /** … the aimed stud swells to +0.02 and breathes with this term on top. */
    private static final float GROW_AIMED = 0.02f;
    /**
     * Breath amplitude: with breath in 0..1 the aimed stud grows between 0.02 and 0.029.
     */
    private static final float GROW_BREATH = 0.009f;

    /** Slots offered THIS tick — anything previously shown but absent retires. */
    private static final Set<Object> LIVE_SLOTS = new HashSet<>(16);
    /** Slots currently on screen, carried across ticks for the retire diff. */
    private static final Set<Object> SHOWN_SLOTS = new HashSet<>(16);

    /** HUD line built by {@link #tick} for {@link #renderHud}; null = no aim target this frame. */
    @Nullable private static Component hudLine;

    public static void tick() {
        // Both per-tick results are reset first, so an early return leaves no stale HUD line and
        // slot() calls below start from an empty live set.
        hudLine = null;
        LIVE_SLOTS.clear();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null || !holdsWiring(player)) {
            clear();
            return;
        }
        BlockHitResult aim = mc.hitResult instanceof BlockHitResult hr ? hr : null;

        // Only one block is hit by the crosshair, so at most one contactor yields an aimed stud
        // and sets hudLine.
        for (BlockPos pos : nearby(level, player.blockPosition())) {
            BlockState state = level.getBlockState(pos);
            Direction f = state.getValue(ContactorBlock.FACING);
            int spin = ContactorBlock.spin(state);
            int aimed = aimedStud(aim, pos, f, spin);
            // The block entity may be missing; then no stud counts as linked.
            ContactorBE be = level.getBlockEntity(pos) instanceof ContactorBE c ? c : null;
            for (int i = 0; i < 6; i++) {
                outline(level, pos, f, spin, i, i == aimed, be != null && be.studLinkCount(i) > 0);
            }
            if (aimed >= 0) {
                hudLine = Component.translatable("message.create_stats.contactor.aim_stud",
                        ContactorLogic.studName(aimed),
                        Component.translatable(ContactorLogic.isLine(aimed)
                                ? "message.create_stats.contactor.row.line"
                                : "message.create_stats.contactor.row.load"),
                        Component.translatable("message.create_stats.contactor.pole."
                                + ContactorLogic.poleOf(aimed)));
            }
        }
        // Runs only on the normal path; the early return above uses clear() instead, dropping
        // every outline at once.
        retire();
    }

    /** Stud index under the crosshair when the ray hits THIS contactor's body, else -1. */
    private static int aimedStud(@Nullable BlockHitResult hit, BlockPos blockPos, Direction f, int spin) {
        if (hit == null || !hit.getBlockPos().equals(blockPos)) return -1;
        Vec3 h = hit.getLocation();
        // The hit point is converted to block-local coordinates (offset from the block's minimum
        // corner) before ContactorStuds.pick resolves it with the block's facing and spin.
        return ContactorStuds.pick(f, spin, new Vec3(
                h.x - blockPos.getX(), h.y - blockPos.getY(), h.z - blockPos.getZ()));
    }

    private static void outline(ClientLevel level, BlockPos pos, Direction f, int spin, int i,
                                boolean aimed, boolean linked) {
        AABB box = ContactorStuds.box(f, spin, i).move(pos.getX(), pos.getY(), pos.getZ());
        // signed grow (idle shrink) + breath: the aimed stud swells and pulses,
        // idles settle smaller with a steady line.
        float breath = Mth.sin((level.getGameTime() % 200) * 0.0314f) * 0.5f + 0.5f;
        float grow = aimed ? GROW_AIMED + breath * GROW_BREATH : GROW_IDLE;
        // Colour priority: a linked stud is green whatever its row; otherwise line studs are amber
        // and load studs cyan.
        Outliner.getInstance().chaseAABB(slot(pos, i), box.inflate(grow))
                .colored(linked ? GREEN : (ContactorLogic.isLine(i) ? AMBER : CYAN))
                .lineWidth(aimed ? LINE_AIMED : LINE_ARMED)
                .withFaceTexture(aimed ? AllSpecialTextures.SELECTION : null)
                .highlightFace(aimed ? f : null)
                .disableLineNormals();
    }

    /**
     * HUD pass: the aim line, centred just below the crosshair.
     */
    public static void renderHud(GuiGraphics g) {
        Component line = hudLine;
        Minecraft mc = Minecraft.getInstance();
        if (line == null || mc.player == null || mc.options.hideGui) return;
        String text = line.getString();
        // Centred on half the text width, e.g. gui width 320 and text width 100 give x = 110; y
        // sits 12 pixels below the screen centre.
        int x = g.guiWidth() / 2 - mc.font.width(text) / 2;
        int y = g.guiHeight() / 2 + 12;
        g.drawString(mc.font, text, x, y, 0xFFE0A44C, true);
    }

    /** Wipe every contactor hint AABB. */
    public static void clear() {
        // Skips the Outliner entirely when nothing is on screen, which is the case on every tick
        // without wiring in hand.
        if (SHOWN_SLOTS.isEmpty()) return;
        for (Object key : SHOWN_SLOTS) Outliner.getInstance().remove(key);
        SHOWN_SLOTS.clear();
    }

    private static void retire() {
        // Example: shown {a, b} and live {b, c} removes a from the Outliner, then shown becomes
        // {b, c}.
        SHOWN_SLOTS.removeIf(key -> {
            if (LIVE_SLOTS.contains(key)) return false;
            Outliner.getInstance().remove(key);
            return true;
        });
        SHOWN_SLOTS.addAll(LIVE_SLOTS);
    }

    /** Outliner slot key for one stud, registered as live for this tick. */
    private static Object slot(BlockPos pos, int i) {
        // The key depends only on position and stud index, so the same stud maps to the same slot
        // every tick and equal strings match in both sets.
        String key = "contactor_hint:" + pos.asLong() + ":" + i;
        LIVE_SLOTS.add(key);
        return key;
    }

    /** True when the player holds copper wire, a cable or a power connector in either hand. */
    private static boolean holdsWiring(Player player) {
        // Checks both hands, so wiring held in the off hand also turns on the overlay.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof CopperWireItem || stack.getItem() instanceof CableItem) return true;
            // A held power connector counts as wiring too.
            if (stack.getItem() instanceof BlockItem bi
                    && bi.getBlock() instanceof PowerConnectorBlock) return true;
        }
        return false;
    }

    private static List<BlockPos> nearby(ClientLevel level, BlockPos player) {
        List<BlockPos> out = new ArrayList<>(2);
        // Scans an 11 by 11 by 11 cube (1331 positions) around the player every tick;
        // betweenClosed yields one mutable position, so immutable() copies each match before it is
        // stored.
        for (BlockPos p : BlockPos.betweenClosed(player.offset(-RADIUS, -RADIUS, -RADIUS), player.offset(RADIUS, RADIUS, RADIUS))) {
            if (level.getBlockState(p).getBlock() instanceof ContactorBlock) out.add(p.immutable());
        }
        return out;
    }
}
