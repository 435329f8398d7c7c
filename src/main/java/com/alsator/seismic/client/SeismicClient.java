/*
 * Runs the scanner's client state once per tick from tick(), reading the block entity's synced
 * times, store and intake and writing the shown values back onto it. Each shown value first copies
 * its previous tick into a matching Old field. Order inside tick matters: the weight is eased
 * before the ratchet tooth is read from it, and blow compares fresh impact and landing times
 * against the blow it last armed. Sounds need the player within EARSHOT, compared as squared
 * distance to the rig's world point.
 */
package com.alsator.seismic.client;

import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.flight.bridge.SableBridge;
import com.alsator.registry.ModSounds;
import com.alsator.seismic.SeismicCharge;
import com.alsator.seismic.SeismicGeometry;
import com.alsator.seismic.SeismicRig;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client-side animation and sounds of the seismic scanner: the charging weight, chart paper, lamp, specimen and pen. */
public final class SeismicClient {

    /** Distance within which the rig's sounds are heard. */
    static final double EARSHOT = 16;

    /** Fraction of the remaining climb a tick covers: the weight glides between synced stores instead of stepping. */
    static final float EASE = 0.35f;

    /** How many ticks a weight read may run past the last sync. */
    static final long RUN_ON = 2L;

    /** How fast the lamp's glow warms as it's lit. */
    static final float LAMP_WARM = 0.6f;

    /** How fast it fades when the lamp dims. */
    static final float LAMP_COOL = 0.42f;

    /** How fast the held colour glides across when the colour itself changes. */
    static final float LAMP_HUE = 0.45f;

    /** How far a tick moves the shown specimen toward the fresh scan (~4 ticks to settle). */
    static final float SWAP = 0.25f;

    private SeismicClient() {}

    /** Advanced-tooltip preference. */
    public static boolean advanced() {
        return Minecraft.getInstance().options.advancedItemTooltips;
    }

    /** Whether the rig may read back now. */
    public static boolean mayReadBack(SeismicScannerBE be) {
        Level level = be.getLevel();
        // False when the rig has no level; otherwise SeismicReveals decides with the current game
        // time.
        return level != null && SeismicReveals.lacks(be, level.getGameTime());
    }

    /** One client tick of the rig: ease the weight, step the chart paper, warm the lamp. */
    public static void tick(SeismicScannerBE be) {
        Level level = be.getLevel();
        if (level == null) return;
        long now = level.getGameTime();
        BlockPos pos = be.getBlockPos();
        // away is squared, so EARSHOT is squared here: 256 means 16 blocks.
        double away = away(be);
        boolean near = away <= EARSHOT * EARSHOT;
        // Also squared: 64 means within 8 blocks, tighter than earshot.
        if (away <= 64.0) {
            SeismicReveals.atRig(be, now);
        }
        weight(be, now);

        // Each ratchet click is a world sound; step past any the smoothing jumped, sound or not.
        int tooth = SeismicGeometry.tooth(be.weightShown);
        // Only one click plays even if several teeth passed since the last tick, and toothHeard is
        // updated regardless, so teeth passed while silent or out of earshot never sound later.
        // Pitch alternates 0.95 and 1.05 by tooth parity.
        if (tooth > be.toothHeard && be.state() == SeismicRig.State.CHARGING && near) {
            level.playLocalSound(pos.getX() + 0.9, pos.getY() + 0.3, pos.getZ() + 0.5,
                    ModSounds.SEISMIC_RATCHET.get(), SoundSource.BLOCKS, 0.45f, 0.95f + 0.1f * (tooth % 2), false);
        }
        be.toothHeard = tooth;

        be.tickShownOld = be.tickShown;
        // Eases a quarter of the way to the radius's full height, e.g. from 0 toward 8: 2, 3.5,
        // 4.625.
        be.tickShown += (SeismicCharge.heightFor(be.radius()) - be.tickShown) * SWAP;

        be.paperDegOld = be.paperDeg;
        be.paperDeg += 1.45f;
        // Subtracting 360 from both keeps the pair 1.45 apart across the wrap, e.g. 359.5 and
        // 360.95 become -0.5 and 0.95.
        if (be.paperDeg >= 360) {
            be.paperDeg -= 360;
            be.paperDegOld -= 360;
        }

        // Kept alive every charging tick in the viewed world, not gated by earshot.
        if (be.state() == SeismicRig.State.CHARGING && inWorld(be)) SeismicWinchSound.keep(level, pos);

        lamp(be, now);
        specimen(be);
        blow(be, now, near);
    }

    /** The held weight: free-fall on drop, snapped to the resting height at touchdown, else the eased climb toward the store. */
    private static void weight(SeismicScannerBE be, long now) {
        be.weightShownOld = be.weightShown;
        if (be.falling(now)) {
            // If dropHeight is 10 and fallen gives 0.36, the weight shows at 6.4.
            be.weightShown = (float) (be.dropHeight() * (1.0 - SeismicCharge.fallen(now - be.dropAt(), be.fallTicks())));
            return;
        }
        // Right after touchdown the shown weight may not stay above the resting height.
        long lastDrop = be.landingAt();
        // MIN_VALUE means no landing; a landing time ahead of now is ignored. Copying to Old stops
        // any in-between frame from showing the weight above rest.
        if (lastDrop != Long.MIN_VALUE && now - lastDrop >= 0 && now - lastDrop < RUN_ON && be.weightShown > be.height()) {
            be.weightShown = (float) be.height();
            be.weightShownOld = be.weightShown;
            return;
        }
        // While charging the shown weight only rises; otherwise it eases freely toward the goal.
        double goal = chargeGoal(be, now);
        float eased = be.weightShown + (float) ((goal - be.weightShown) * EASE);
        // E.g. shown 2.0, goal 4.0 gives 2.7; if the goal fell to 1.0 while charging, eased 1.65
        // loses to the kept 2.0.
        be.weightShown = be.state() == SeismicRig.State.CHARGING ? Math.max(be.weightShown, eased) : eased;
    }

    /** Where a charging weight may climb: its synced store plus what the intake added since the sync, capped by the radius' height. */
    static double chargeGoal(SeismicScannerBE be, long now) {
        // Not charging, no intake or no sync yet: just the synced height.
        if (be.state() != SeismicRig.State.CHARGING || be.intakeShown() <= 0 || be.syncedAt == Long.MIN_VALUE) {
            return be.height();
        }
        // Ticks since the sync, at most RUN_ON.
        long ahead = Math.max(0, Math.min(RUN_ON, now - be.syncedAt));
        // E.g. synced at 100, now 105: ahead caps at 2, so two ticks of intake are added to the
        // store before converting to height.
        double ride = SeismicCharge.heightOf(be.stored() + be.intakeShown() * ahead);
        // Never below the synced height, never above the radius's full height.
        return Math.max(be.height(), Math.min(ride, SeismicCharge.heightFor(be.radius())));
    }

    /** The lamp's glow and held colour, eased toward the rig's current lamp. */
    private static void lamp(SeismicScannerBE be, long now) {
        var lamp = SeismicRig.lamp(be.state());
        boolean lit = SeismicRig.lampLit(lamp, now);
        be.lampGlowOld = be.lampGlow;
        // Warms toward 1 at 0.6, cools toward 0 at 0.42; from dark, lit gives 0.6 then 0.84.
        // lampLit takes the time, so the glow follows any blink it reports.
        be.lampGlow += ((lit ? 1 : 0) - be.lampGlow) * (lit ? LAMP_WARM : LAMP_COOL);

        // The old colour is copied every tick; while unlit the colour is held, so a relit lamp
        // glides from its last colour.
        System.arraycopy(be.lampRgb, 0, be.lampRgbOld, 0, 3);
        if (lit) {
            float[] target = SeismicScannerRenderer.lampColour(lamp);
            for (int i = 0; i < 3; i++) be.lampRgb[i] += (target[i] - be.lampRgb[i]) * LAMP_HUE;
        }
    }

    /** The chart specimen: faded out before swapping to a new target, faded back in afterwards. */
    private static void specimen(SeismicScannerBE be) {
        be.specimenOutOld = be.specimenOut;
        // The first target is adopted with no fade.
        if (be.specimenShown == null) {
            be.specimenShown = be.target();
            return;
        }
        if (!be.specimenShown.equals(be.target())) {
            // Four steps of 0.25 reach fully out, then the swap happens; once shown matches
            // target, it fades back by the same steps.
            be.specimenOut = Math.min(1f, be.specimenOut + SWAP);
            if (be.specimenOut >= 1f) be.specimenShown = be.target();
        } else if (be.specimenOut > 0f) {
            be.specimenOut = Math.max(0f, be.specimenOut - SWAP);
        }
    }

    /** Arm a new blow, fire its shake, and sound its echoes as their delays pass. */
    private static void blow(SeismicScannerBE be, long now, boolean near) {
        Level level = be.getLevel();
        BlockPos pos = be.getBlockPos();

        // Arm on the impact when it belongs to this drop, else on the landing.
        long syncedImpact = be.impactAt() == Long.MIN_VALUE || be.impactAt() < be.dropAt() ? Long.MIN_VALUE : be.impactAt();
        long strike = syncedImpact != Long.MIN_VALUE ? syncedImpact : be.landingAt();
        // Comparing with blowAt arms each strike once rather than every tick after it.
        if (strike != Long.MIN_VALUE && now >= strike && strike != be.blowAt) {
            be.prevBlowAt = be.blowAt;
            be.prevBlowShown = be.blowShown;
            be.prevBlowEchoes = be.blowEchoes;
            be.blowAt = strike;
            be.blowShown = be.blowStrength();
            // Only a synced impact carries echoes; a landing-armed blow has none.
            be.blowEchoes = syncedImpact == strike ? be.echoes() : new int[0];
            be.echoesHeard.clear();
            // A recent blow shakes; an old one has all its echoes marked heard instead.
            if (now - strike < 6L) {
                if (inWorld(be)) SeismicShake.blow(be, be.blowStrength());
            } else {
                // Marks one heard bit per echo pair, so a stale blow stays silent.
                be.echoesHeard.set(0, be.blowEchoes.length / 2);
            }
        }
        // Echoes synced after arming the same impact replace the array, so late-arriving echoes
        // still sound.
        if (be.blowAt != Long.MIN_VALUE && be.impactAt() == be.blowAt) be.blowEchoes = be.echoes();
        boolean heard = false;
        var echoes = be.blowEchoes;
        // Pairs: only the even entry, a delay in ticks after blowAt, is read here; an odd trailing
        // entry is skipped.
        for (int i = 0; i + 1 < echoes.length; i += 2) {
            int slot = i / 2;
            if (!be.echoesHeard.get(slot) && be.blowAt + echoes[i] <= now) {
                be.echoesHeard.set(slot);
                heard = true;
            }
        }
        // One pen sound per tick, however many echoes fell due together.
        if (heard && near && level != null) {
            level.playLocalSound(pos.getX() + 0.2, pos.getY() + 0.35, pos.getZ() + 0.1,
                    ModSounds.SEISMIC_PEN.get(), SoundSource.BLOCKS, 0.5f, 0.9f + level.random.nextFloat() * 0.2f, false);
        }
    }

    /** Squared distance from the player to the rig, infinite when there is no player or the rig is in another world. */
    static double away(SeismicScannerBE be) {
        Minecraft mc = Minecraft.getInstance();
        // Infinity fails both the earshot and the 64 check in tick.
        if (mc.player == null || !inWorld(be)) return Double.POSITIVE_INFINITY;
        Vec3 mid = middle(be);
        return mid == null ? Double.POSITIVE_INFINITY : mc.player.distanceToSqr(mid);
    }

    /** Whether the rig shares the viewed world. */
    static boolean inWorld(SeismicScannerBE be) {
        Level level = be.getLevel();
        // Reference comparison with the level the client is viewing.
        return level != null && level == Minecraft.getInstance().level;
    }

    /**
     * Top centre of the rig's block, mapped through SableBridge.worldPointOf; a null result makes
     * away report infinity.
     */
    @Nullable
    static Vec3 middle(SeismicScannerBE be) {
        BlockPos pos = be.getBlockPos();
        return SableBridge.worldPointOf(be, new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5));
    }
}
