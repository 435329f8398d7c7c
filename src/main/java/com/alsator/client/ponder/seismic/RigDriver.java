/*
 * Poses a seismic scanner block entity in a Ponder scene from precomputed RigScript frames. The
 * instruction built by drive registers a Driven record for its scene and position in a weakly
 * keyed map. Each step then loads the frame's tag through anchor, copies the eased RigLook values
 * onto the block entity, and records the script tick, scene time and game time it wrote. A client
 * tick handler reads those records for the open PonderUI scene. When the scene time is unchanged
 * but the game clock has moved, it calls anchor again so tick-relative times stay dated against
 * the current game time. Every access to the map is synchronized on it.
 */
package com.alsator.client.ponder.seismic;

import com.alsator.CreateStats;
import com.alsator.blockentity.SeismicScannerBE;
import com.alsator.client.ponder.KitInstruction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps a seismic scanner in a Ponder scene posed at the frames of a {@link RigScript}, and keeps its
 * clock-dated values in step with the game clock while the scene time stands still.
 */
@EventBusSubscriber(modid = "create_stats", value = Dist.CLIENT)
public final class RigDriver {

    /** Weak keys: a scene that is dropped takes its entries with it. */
    private static final Map<PonderScene, List<Driven>> DRIVEN = new WeakHashMap<>();

    /**
     * One record per driven position, shared between the instruction's step, which writes all
     * three fields, and onClientTick, which reads them and advances only now.
     */
    private static final class Driven {
        final BlockPos pos;
        final RigScript script;
        /** The script tick last written, or {@code Integer.MIN_VALUE} before the first write. */
        int tick = Integer.MIN_VALUE;
        /** {@link PonderScene#getCurrentTime()} at that write — unchanged means the scene stands still. */
        int sceneTime;
        /** The game clock at that write. */
        long now;

        Driven(BlockPos pos, RigScript script) {
            this.pos = pos;
            this.script = script;
        }
    }

    private RigDriver() {}

    /**
     * An instruction that poses the scanner at {@code pos} at {@code script}'s frame for each tick of
     * its run.
     */
    public static KitInstruction drive(BlockPos pos, RigScript script, int start, int ticks) {
        // Each returned instruction owns its own RigLook and Driven, so begin must run before
        // step; until then look is null and step writes nothing.
        return new KitInstruction(start, ticks) {
            private RigLook look;
            private Driven driven;

            @Override
            protected void begin(PonderScene scene) {
                look = new RigLook();
                driven = new Driven(pos, script);
                synchronized (DRIVEN) {
                    // One driver per position: a later drive of the same pos replaces the earlier one.
                    List<Driven> list = DRIVEN.computeIfAbsent(scene, unused -> new ArrayList<>());
                    list.removeIf(d -> d.pos.equals(pos));
                    list.add(driven);
                }
            }

            @Override
            protected void step(PonderScene scene, int tick, boolean end) {
                // If the position holds no scanner, the whole tick is skipped and Driven keeps its
                // last values, so the client tick keeps re-anchoring the last frame written.
                if (!(scene.getWorld().getBlockEntity(pos) instanceof SeismicScannerBE be)) return;
                if (look == null) return;

                // script.at clamps the tick into the script's range, so a run longer than the
                // script holds its last frame.
                RigScript.Frame frame = script.at(tick);
                long now = scene.getWorld().getGameTime();
                anchor(scene, be, frame, tick, now);
                // Together these let onClientTick tell whether the scene has moved on since this
                // write and whether the game clock has.
                driven.tick = tick;
                driven.sceneTime = scene.getCurrentTime();
                driven.now = now;

                // On the run's last tick the record leaves the map, so re-anchoring for this
                // position stops there; the block entity keeps what this step writes.
                if (end) {
                    synchronized (DRIVEN) {
                        List<Driven> list = DRIVEN.get(scene);
                        if (list != null) list.remove(driven);
                    }
                }
                // The run's first tick seats the look with settle so nothing eases in from the
                // zero-initialised state; every later tick eases one step with look.step.
                if (tick == start) {
                    look.settle(frame, tick);
                    // Current and old get the same value so nothing moves when interpolated across
                    // this tick; tickShown is written only here, on the first tick.
                    be.tickShown = be.tickShownOld = look.dogs;
                    // Seat the specimen on the first tick instead of swapping it in.
                    be.specimenShown = frame.target();
                    be.specimenOutOld = 0;
                    be.specimenOut = 0;
                } else {
                    look.step(frame, tick);
                }

                // Values are copied as current/old pairs so rendering can interpolate between
                // them; the lamp colours are copied element by element into the block entity's own
                // three-element arrays.
                be.weightShown = look.weight;
                be.weightShownOld = look.weightOld;
                be.lampGlow = look.glow;
                be.lampGlowOld = look.glowOld;
                System.arraycopy(look.rgb, 0, be.lampRgb, 0, 3);
                System.arraycopy(look.rgbOld, 0, be.lampRgbOld, 0, 3);
            }
        };
    }

    /**
     * Loads a {@link RigScript.Frame frame} into the block entity, with its times dated on the game
     * clock {@code now}.
     */
    private static void anchor(PonderScene scene, SeismicScannerBE be, RigScript.Frame frame,
                               int tick, long now) {
        be.loadCustomOnly(tag(frame, tick, now), scene.getWorld().registryAccess());
        // A blow time is set only for a frame with a drop and a positive fall; a pull with nothing
        // stored has fall 0 and leaves no landing to time.
        if (frame.dropTick() >= 0 && frame.fallTicks() > 0) {
            // When the dropped charge lands, on the game clock.
            be.blowAt = now - (tick - frame.dropTick()) + frame.fallTicks();
            be.blowShown = frame.blow();
            be.blowEchoes = frame.echoes();
        } else {
            be.blowAt = Long.MIN_VALUE;
            be.blowShown = 0;
            be.blowEchoes = new int[0];
        }
        be.prevBlowAt = Long.MIN_VALUE;
    }

    /**
     * Re-anchors driven scanners of the open Ponder scene when the game clock has moved but the scene
     * time has not.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs only while a Ponder screen is open, and only for its active scene.
        if (!(Minecraft.getInstance().screen instanceof PonderUI ui)) return;
        PonderScene scene = ui.getActiveScene();
        List<Driven> driven;
        synchronized (DRIVEN) {
            List<Driven> list = DRIVEN.get(scene);
            if (list == null || list.isEmpty()) return;
            // The list is copied under the lock so the loop below runs without holding it while
            // steps add or remove records.
            driven = List.copyOf(list);
        }
        try {
            for (Driven d : driven) {
                if (d.tick == Integer.MIN_VALUE) continue; // not yet seeded: write nothing
                // A running scene is anchored by the instruction's own step.
                if (scene.getCurrentTime() != d.sceneTime) continue;
                long now = scene.getWorld().getGameTime();
                // No new instant, no new write.
                if (now == d.now) continue;
                if (scene.getWorld().getBlockEntity(d.pos) instanceof SeismicScannerBE be) {
                    // Re-anchoring reuses the last script tick written, so only the game-clock
                    // dates move: a frame frozen at tick 45 with a drop at tick 40 keeps that drop
                    // five game ticks in the past as the clock advances.
                    anchor(scene, be, d.script.at(d.tick), d.tick, now);
                    // Only now changes here; tick and sceneTime stay as the step left them.
                    d.now = now;
                }
            }
        } catch (RuntimeException ex) {
            // Stop re-anchoring this scene rather than fail on every tick.
            synchronized (DRIVEN) { DRIVEN.remove(scene); }
            // A failure drops every entry for the scene at once; a later begin on the same scene
            // starts a fresh list through computeIfAbsent.
            CreateStats.LOGGER.warn("[Ponder] seismic rig re-anchoring stopped: {}", ex.toString());
        }
    }

    /**
     * The scanner's custom tag for this {@link RigScript.Frame frame}, with its tick-relative times
     * dated on the game clock {@code now}.
     */
    static CompoundTag tag(RigScript.Frame frame, int tick, long now) {
        // Builds a fresh tag on every call. Every key is written except DropAt and ImpactAt, which
        // appear only when the frame has a drop or impact tick.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Energy", frame.stored());
        tag.putString("Target", frame.target());
        tag.putInt("Radius", frame.radius());
        // Tier, Lock, LastVeins, LastNearest, OnCraft, Front and FoundVeins hold the same values
        // in every frame.
        tag.putInt("Tier", 3);
        tag.putInt("Lock", 0);
        tag.putString("LastTarget", frame.target());
        tag.putInt("LastVeins", -1);
        tag.putInt("LastNearest", -1);
        tag.putInt("State", frame.state().ordinal());
        tag.putBoolean("Coupled", frame.coupled());
        tag.putString("Ground", frame.coupled() ? "minecraft:grass_block" : "minecraft:oak_planks");
        tag.putBoolean("OnCraft", false);
        if (frame.dropTick() >= 0)
            tag.putLong("DropAt", now - (tick - frame.dropTick()));
        tag.putFloat("DropHeight", frame.dropHeight());
        tag.putInt("Fall", frame.fallTicks());
        if (frame.impactTick() >= 0)
            tag.putLong("ImpactAt", now - (tick - frame.impactTick()));
        tag.putInt("Reach", frame.reach());
        tag.putFloat("Blow", frame.blow());
        tag.put("Echoes", new IntArrayTag(frame.echoes()));
        // Getting takes the eased intake and Draw the raw amount taken this tick.
        tag.putInt("Getting", frame.intake());
        tag.putInt("Draw", frame.arriving());
        tag.putInt("Front", 0);
        tag.putInt("FoundVeins", 0);
        return tag;
    }
}
