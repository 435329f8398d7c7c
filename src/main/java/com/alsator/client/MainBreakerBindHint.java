/*
 * Each client tick, while a hand holds copper wire, cable or a power-connector block item, this
 * scans an 11-block cube around the player for main breakers and pushes one outliner box per stud,
 * coloured by stud role and by whether the block entity reports a link on it. The stud the
 * crosshair hits gets a thicker, breathing, textured outline, and its name becomes the line that
 * renderHud draws. Outline keys pass through two sets: slot() records this tick's keys in
 * LIVE_SLOTS, then retire() removes every earlier key that was not refreshed. tick must therefore
 * outline every visible stud before calling retire. clear() drops everything at once when wiring
 * leaves the hands.
 */
package com.alsator.client;

import com.alsator.block.MainBreakerBlock;
import com.alsator.block.PowerConnectorBlock;
import com.alsator.blockentity.MainBreakerBE;
import com.alsator.item.CableItem;
import com.alsator.item.CopperWireItem;
import com.alsator.power.MainBreakerStuds;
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
 * The player-side aim of stud wiring: with wiring in hand, every stud of the breakers within reach
 * is outlined, amber for the input stud and cyan for the others, green when a wire already leaves
 * it. The stud under the crosshair lifts off the casing and shows the selection texture on its face.
 *
 * <p>Runs client-side off state the breaker already syncs.
 */
@OnlyIn(Dist.CLIENT)
public final class MainBreakerBindHint {

    /** How close a breaker has to be before its studs light up. */
    private static final int RADIUS = 5;

    // One accent per meaning: amber is the input stud, cyan the other studs, and
    // green takes over while the stud already carries a wire.
    private static final int AMBER = 0xE0A44C;
    /**
     * Colours are plain RGB with no alpha byte.
     */
    private static final int CYAN = 0x6BE4FF;
    private static final int GREEN = 0x7BE38C;

    /** The resting line width. */
    private static final float LINE_IDLE = 1f / 42f;
    /** The line width of studs not under the crosshair. */
    private static final float LINE_ARMED = 1f / 32f;
    /** The line width of the stud under the crosshair. */
    private static final float LINE_AIMED = 1f / 22f;

    /** The idle stud sits a hair *inside* the casing so the block reads as the anchor it is... */
    private static final float GROW_IDLE = -0.01f;
    /** ...and the aimed stud lifts past it, breathing. */
    private static final float GROW_AIMED = 0.022f;
    /**
     * This amplitude is added to GROW_AIMED, so the aimed stud's inflation swings between 0.022
     * and 0.032.
     */
    private static final float GROW_BREATH = 0.01f;

    private MainBreakerBindHint() {}

    /** The keys shown this frame, so anything that vanished as a breaker scrolled away is retired. */
    private static final Set<Object> LIVE_SLOTS = new HashSet<>(8);
    /**
     * Keys currently registered with the outliner as of the last retire, compared each tick
     * against LIVE_SLOTS.
     */
    private static final Set<Object> SHOWN_SLOTS = new HashSet<>(8);

    /**
     * The HUD line naming the aimed stud. {@code null} whenever there is no target for the aim to name.
     */
    @Nullable
    private static Component hudLine;

    /** Recomputed every client tick from what the player is holding and looking at. */
    public static void tick() {
        // Both reset first, so a stale HUD line or key never survives a tick; with no aimed stud
        // this tick, hudLine stays null.
        hudLine = null;
        LIVE_SLOTS.clear();
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        // Without a player, a level or wiring in hand, every outline is removed at once instead of
        // being retired.
        if (player == null || level == null || !holdsWiring(player)) {
            clear();
            return;
        }

        // Only a block hit can name a stud; a miss or an entity hit gives null, and aimedStud then
        // returns null for every breaker.
        BlockHitResult aim = mc.hitResult instanceof BlockHitResult hit ? hit : null;
        for (BlockPos pos : nearby(level, player.blockPosition())) {
            BlockState state = level.getBlockState(pos);
            Direction facing = state.getValue(MainBreakerBlock.FACING);
            MainBreakerStuds.Stud aimed = aimedStud(aim, pos, facing);
            // When the client has no block entity here, every stud of this breaker draws as
            // unwired.
            MainBreakerBE be = level.getBlockEntity(pos) instanceof MainBreakerBE b ? b : null;
            for (MainBreakerStuds.Stud stud : MainBreakerStuds.Stud.values()) {
                boolean wired = be != null && be.studLinkCount(stud.index()) > 0;
                // Every stud is outlined each tick even when unchanged, because outline registers
                // the key through slot and retire would otherwise remove it.
                outline(level, pos, facing, stud, stud == aimed, wired);
            }
            // Name the stud under the crosshair.
            if (aimed != null) {
                // aimedStud is non-null only for the breaker at the hit position, so at most one
                // breaker sets this line per tick.
                hudLine = Component.translatable("message.create_stats.main_breaker.aim_stud",
                        Component.translatable("message.create_stats.main_breaker.stud." + aimed.key()));
            }
        }
        // This must run after the loop, so that LIVE_SLOTS already holds every key drawn this
        // tick.
        retire();
    }

    /** The stud whose slot the crosshair is resting on, or {@code null} off the casing. */
    @Nullable
    private static MainBreakerStuds.Stud aimedStud(@Nullable BlockHitResult aim, BlockPos pos, Direction facing) {
        if (aim == null || !aim.getBlockPos().equals(pos)) return null;
        Vec3 point = aim.getLocation();
        // The world-space hit point minus the block origin gives block-local coordinates; for
        // example, a hit at (10.7, 64.3, -3.2) on block (10, 64, -4) gives (0.7, 0.3, 0.8).
        return MainBreakerStuds.pick(facing,
                new Vec3(point.x - pos.getX(), point.y - pos.getY(), point.z - pos.getZ()));
    }

    private static void outline(ClientLevel level, BlockPos pos, Direction facing,
                                MainBreakerStuds.Stud stud, boolean aimed, boolean wired) {
        // The stud box is block-local and is shifted by the block position into world space.
        AABB box = MainBreakerStuds.box(facing, stud).move(pos.getX(), pos.getY(), pos.getZ());
        // A slow pulse between 0 and 1 drives the aimed stud's growth.
        float phase = (level.getGameTime() % 200L) * 0.0314f;
        // The sine is mapped from [-1, 1] to [0, 1]; at game time 50 the phase is 1.57, breath is
        // about 1, and growth is about 0.032.
        float breath = Mth.sin(phase) * 0.5f + 0.5f;
        float growth = aimed ? GROW_AIMED + breath * GROW_BREATH : GROW_IDLE;
        float width = aimed ? LINE_AIMED : LINE_ARMED;
        // Wired green overrides the role colour, so a wired input stud shows green, not amber.
        int color = wired ? GREEN : (stud == MainBreakerStuds.Stud.INPUT ? AMBER : CYAN);
        // Reusing the same key for a given breaker position and stud each tick keeps one outline
        // per stud.
        Outliner.getInstance().chaseAABB(slot(pos, stud), box.inflate(growth))
                .colored(color).lineWidth(width)
                .withFaceTexture(aimed ? AllSpecialTextures.SELECTION : null)
                // Only the breaker's facing side is highlighted.
                .highlightFace(aimed ? facing : null)
                .disableLineNormals();
    }

    /** Paints the HUD line the aim is naming, centred just below the crosshair. */
    public static void renderHud(GuiGraphics gfx) {
        Component line = hudLine;
        if (line == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        String text = line.getString();
        // Subtracting half the text width centres the line; it sits 12 pixels below the screen
        // centre.
        int x = gfx.guiWidth() / 2 - mc.font.width(text) / 2;
        int y = gfx.guiHeight() / 2 + 12;
        // The colour is AMBER with a fully opaque alpha byte in front.
        gfx.drawString(mc.font, text, x, y, 0xFFE0A44C, true);
    }

    /** Clears every outline this helper has drawn. */
    public static void clear() {
        // Returns early when nothing is shown.
        if (SHOWN_SLOTS.isEmpty()) return;
        for (Object key : SHOWN_SLOTS) Outliner.getInstance().remove(key);
        SHOWN_SLOTS.clear();
    }

    /** Retires slots that were drawn last frame but are no longer in range. */
    private static void retire() {
        // Keys not refreshed this tick are removed from the outliner and dropped; the live keys
        // are then added, so the next tick compares against them.
        SHOWN_SLOTS.removeIf(key -> {
            if (LIVE_SLOTS.contains(key)) return false;
            Outliner.getInstance().remove(key);
            return true;
        });
        SHOWN_SLOTS.addAll(LIVE_SLOTS);
    }

    private static Object slot(BlockPos pos, MainBreakerStuds.Stud stud) {
        // The packed position plus the stud name makes a string that is unique per breaker stud
        // and equal across ticks, so the sets match it by value.
        Object key = "main_breaker_hint:" + pos.asLong() + ":" + stud;
        LIVE_SLOTS.add(key);
        return key;
    }

    /** True while a hand holds copper wire, cable or a power connector block. */
    private static boolean holdsWiring(Player player) {
        // Both the main hand and the off hand count.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof CopperWireItem || stack.getItem() instanceof CableItem) return true;
            if (stack.getItem() instanceof BlockItem bi && bi.getBlock() instanceof PowerConnectorBlock) return true;
        }
        return false;
    }

    private static List<BlockPos> nearby(ClientLevel level, BlockPos center) {
        List<BlockPos> found = new ArrayList<>(2);
        // This scans 11 × 11 × 11 = 1331 positions every tick. betweenClosed reuses one mutable
        // position, hence the immutable() copy before storing.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-RADIUS, -RADIUS, -RADIUS),
                center.offset(RADIUS, RADIUS, RADIUS))) {
            if (level.getBlockState(pos).getBlock() instanceof MainBreakerBlock) found.add(pos.immutable());
        }
        return found;
    }
}
