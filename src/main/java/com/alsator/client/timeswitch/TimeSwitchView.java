/*
 * Keeps the client's picture of each clock switch: the synced pins and mode from the block entity,
 * overlaid by short-lived predictions of edits the player has sent. It also holds an optional
 * per-level fixed hour, a single wrench preview schedule, and the cached cursor aim of the one
 * switch being looked at. Renderers read the shown*, previewFor and aimed methods. The send
 * methods record predictions, and tick must run once per client tick to advance the counter and
 * expire or confirm them. Every static here is shared, unsynchronised state, so it is meant for
 * the client thread only.
 */
package com.alsator.client.timeswitch;

import com.alsator.block.TimeSwitchBlock;
import com.alsator.blockentity.SwitchBE;
import com.alsator.timeswitch.TimeSwitchDial;
import com.alsator.timeswitch.TimeSwitchProgram;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * The client-side view of a clock switch. The schedule a switch shows is the
 * synced state ({@link SwitchBE#timePins()}) overlaid with anything the player
 * has just sent but the server has not yet confirmed.
 */
@OnlyIn(Dist.CLIENT)
public final class TimeSwitchView {

    /** How many ticks a sent edit is shown before the server has to confirm it. */
    private static final int PENDING_TICKS = 20;

    private TimeSwitchView() {
    }

    /**
     * The predicted schedule and the tick deadline, on the shared ticks counter, after which the
     * prediction is dropped even if the server never matches it.
     */
    private record Pending(int pins, TimeSwitchProgram.Mode mode, long until) {
    }

    /** One in-flight schedule per block, keyed by position value. */
    private static final Map<BlockPos, Pending> PENDING = new HashMap<>();
    /**
     * Counts calls to tick; it is the only clock that pending deadlines are compared against.
     */
    private static long ticks;

    // The staged clock. -------------------------------------------------------------

    private static final Map<Level, Double> STAGED = new WeakHashMap<>();

    /** Stage a fixed hour for {@code level}'s switches to read instead of the game clock. */
    public static void stageClock(Level level, double hours) {
        // Keyed weakly by level, so a staged hour disappears once its level is no longer
        // referenced elsewhere.
        STAGED.put(level, hours);
    }

    /**
     * The fractional hour-of-day every widget animates from: the staged clock
     * if one is set, the smoothly advancing game clock (partial tick) otherwise.
     */
    public static double hourF(Level level, float partialTicks) {
        Double staged = STAGED.get(level);
        if (staged != null) {
            return staged;
        }
        // With the daylight cycle running, the clock is interpolated between ticks. Example:
        // dayTime 6000, partialTicks 0.5 and speed 1 give 6000.5. A negative speed falls back to
        // 1, and with the cycle off the clock stays frozen at dayTime.
        double dayTime = level.getDayTime();
        if (level.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            float speed = level.getDayTimePerTick();
            dayTime += partialTicks * (speed < 0 ? 1.0f : speed);
        }
        return TimeSwitchProgram.hourOf(dayTime);
    }

    // The shown schedule. ----------------------------------------------------------

    /** The pins a switch should show; a pending edit only counts for a live block. */
    public static int shownPins(SwitchBE be) {
        // The live check stops an entry left over from another level at the same position from
        // overriding this block.
        Pending pending = live(be) ? PENDING.get(be.getBlockPos()) : null;
        return pending != null ? pending.pins() : be.timePins();
    }

    /** The mode a switch should show; live-only exactly as {@code shownPins}. */
    public static TimeSwitchProgram.Mode shownMode(SwitchBE be) {
        Pending pending = live(be) ? PENDING.get(be.getBlockPos()) : null;
        return pending != null ? pending.mode() : be.timeMode();
    }

    /** Whether the block entity belongs to the current client level. */
    public static boolean live(SwitchBE be) {
        return be.getLevel() != null && be.getLevel() == Minecraft.getInstance().level;
    }

    /** Registers a sent pin edit, predicted from the shown value. */
    static void sentPins(SwitchBE be, int pin, boolean on) {
        // The prediction builds on the shown value rather than the synced one, so two quick clicks
        // stack before the server answers. The current shown mode is carried along so a pin edit
        // does not revert an unconfirmed mode change. The key is made immutable because a mutable
        // position could change under the map.
        PENDING.put(be.getBlockPos().immutable(),
                new Pending(TimeSwitchProgram.set(shownPins(be), pin, on), shownMode(be), ticks + PENDING_TICKS));
    }

    /** Same, for the mode. */
    static void sentMode(SwitchBE be, TimeSwitchProgram.Mode mode) {
        PENDING.put(be.getBlockPos().immutable(), new Pending(shownPins(be), mode, ticks + PENDING_TICKS));
    }

    /**
     * The once-a-tick sweep: drops every entry whose window closed or whose
     * block is gone, and every entry the server has caught up with. Without a
     * level everything is dropped.
     */
    static void tick(@Nullable Level level) {
        // The counter advances even with no level, so deadlines stay monotonic across level
        // changes.
        ticks++;
        if (level == null) {
            PENDING.clear();
            return;
        }
        PENDING.entrySet().removeIf(entry -> {
            // An entry survives only while its window is open, its chunk is loaded, a switch is
            // still there, and the server state differs. Example: sent at ticks 100, the entry
            // lasts through tick 120 and goes at 121 at the latest, or sooner once pins and mode
            // both match.
            if (ticks <= entry.getValue().until() && level.isLoaded(entry.getKey())
                    && level.getBlockEntity(entry.getKey()) instanceof SwitchBE be) {
                return be.timePins() == entry.getValue().pins() && be.timeMode() == entry.getValue().mode();
            }
            return true;
        });
    }

    // ---- Wrench preview --------------------------------------------------

    @Nullable
    private static BlockPos previewPos;
    private static int previewPins;

    static void preview(BlockPos pos, int pins) {
        previewPos = pos.immutable();
        // Only the low 24 bits are kept.
        previewPins = pins & 0x00FF_FFFF;
    }

    static void clearPreview(BlockPos pos) {
        // Clears only when the preview still belongs to this position, so releasing a stale block
        // leaves another block's preview alone. A null previewPos never equals pos.
        if (pos.equals(previewPos)) {
            previewPos = null;
        }
    }

    /** The wrench-preview schedule for this exact block, or {@code -1} for none. */
    public static int previewFor(SwitchBE be) {
        return live(be) && be.getBlockPos().equals(previewPos) ? previewPins : -1;
    }

    // The cursor aim of the one block the player looks at. ----------------------------

    @Nullable
    private static BlockPos aimPos;
    /**
     * Only one block's aim is cached at a time; aimPos names it.
     */
    private static TimeSwitchDial.Aim aim = TimeSwitchDial.Aim.NONE;

    /**
     * Refresh the cached aim if the player is looking at this block; otherwise
     * clear it if it belonged to this block and return NONE.
     */
    public static TimeSwitchDial.Aim updateAim(SwitchBE be, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        BlockPos pos = be.getBlockPos();
        // A block from another level neither reads nor clears the cache.
        if (!live(be)) {
            return TimeSwitchDial.Aim.NONE;
        }
        if (mc.player != null && mc.level != null
                && mc.hitResult instanceof BlockHitResult block
                && block.getType() == HitResult.Type.BLOCK && block.getBlockPos().equals(pos)) {
            aim = TimeSwitchBlock.aim(be.getBlockState(), pos, mc.player.getEyePosition(partialTicks),
                    mc.player.getViewVector(partialTicks), shownMode(be), hourF(mc.level, partialTicks));
            aimPos = pos.immutable();
            return aim;
        } else if (pos.equals(aimPos)) {
            aimPos = null;
            aim = TimeSwitchDial.Aim.NONE;
        }
        return TimeSwitchDial.Aim.NONE;
    }

    /** The last-computed aim of {@code pos} ({@code NONE} elsewhere). */
    public static TimeSwitchDial.Aim aimed(BlockPos pos) {
        return pos.equals(aimPos) ? aim : TimeSwitchDial.Aim.NONE;
    }

    /** The cached aim of {@code be}, or a fresh one if none is cached for it. */
    static TimeSwitchDial.Aim aimNow(SwitchBE be) {
        // With no cached aim, a fresh one is computed at partial tick 1.0, the end of the current
        // tick.
        return be.getBlockPos().equals(aimPos) ? aim : updateAim(be, 1.0f);
    }
}
